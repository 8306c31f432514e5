/*
 * Builds one id per device from ANDROID_ID, or from a random UUID kept in Prefs when that id is
 * blank or the shared value. It prefixes the id, hashes it with SHA-256 and caches the result for
 * the process.
 */
package com.sysabex.app.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object DeviceId {

    @Volatile private var cached: String? = null

    fun get(ctx: Context): String {
        cached?.let { return it }
        // If the read throws, raw becomes empty and the fallback path runs.
        var raw = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val prefs = Prefs(ctx)
        // Blank or the well-known shared ANDROID_ID: use a locally stored random id instead
        if (raw.isBlank() || raw == "9774d56d682e549c") {
            raw = prefs.fallbackId.ifBlank {
                UUID.randomUUID().toString().also {
                    prefs.fallbackId = it
                }
            }
        }
        raw = sha256("astronova:$raw")
        cached = raw
        return raw
    }

    /**
     * Each byte is written as two lowercase hex digits, so the result is always 64 characters
     * long.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
}
