/*
 * Persists the user's session, profile, wallet, free-chat state and cached chat JSON in the
 * private preferences file named guru. Each key is exposed as a property whose setter writes
 * asynchronously with apply. An absent key reads as an empty string, zero or false, except
 * freeSecs, which starts at 120. The onboarded check and clear both build on these properties.
 */
package com.sysabex.app.data

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("guru", Context.MODE_PRIVATE)

    /**
     * Setting null makes the getter return null again.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var name: String
        get() = sp.getString("name", "") ?: ""
        set(v) = sp.edit().putString("name", v).apply()
    var phone: String
        get() = sp.getString("phone", "") ?: ""
        set(v) = sp.edit().putString("phone", v).apply()
    var gender: String
        get() = sp.getString("gender", "") ?: ""
        set(v) = sp.edit().putString("gender", v).apply()
    var dob: String
        get() = sp.getString("dob", "") ?: ""
        set(v) = sp.edit().putString("dob", v).apply()
    var tob: String
        get() = sp.getString("tob", "") ?: ""
        set(v) = sp.edit().putString("tob", v).apply()
    var pob: String
        get() = sp.getString("pob", "") ?: ""
        set(v) = sp.edit().putString("pob", v).apply()
    /**
     * The balance is held in paise as a Long under the key wallet, not walletPaise.
     */
    var walletPaise: Long
        get() = sp.getLong("wallet", 0)
        set(v) = sp.edit().putLong("wallet", v).apply()
    var planExpiry: String?
        get() = sp.getString("plan", null)
        set(v) = sp.edit().putString("plan", v).apply()
    var freeUsed: Boolean    // local "you've used your free chat" flag
        get() = sp.getBoolean("freeUsed", false)
        set(v) = sp.edit().putBoolean("freeUsed", v).apply()
    /**
     * Reads 120 until first written, and survives clear.
     */
    var freeSecs: Int        // seconds left for the free chat
        get() = sp.getInt("freeSecs", 120)
        set(v) = sp.edit().putInt("freeSecs", v).apply()
    var chats: String        // JSON blob of cached chats
        get() = sp.getString("chatsJson", "") ?: ""
        set(v) = sp.edit().putString("chatsJson", v).apply()
    var chatTimes: String    // JSON of per-chat times
        get() = sp.getString("chatTimesJson", "") ?: ""
        set(v) = sp.edit().putString("chatTimesJson", v).apply()
    var archived: String     // JSON of archived chats
        get() = sp.getString("archivedJson", "") ?: ""
        set(v) = sp.edit().putString("archivedJson", v).apply()
    var fallbackId: String   // DeviceId's stored random id; empty by default
        get() = sp.getString("fallbackId", "") ?: ""
        set(v) = sp.edit().putString("fallbackId", v).apply()
    var sentFirstChat: Boolean // whether the first chat has been sent
        get() = sp.getBoolean("sentFirstChat", false)
        set(v) = sp.edit().putBoolean("sentFirstChat", v).apply()

    /**
     * Needs both a non-blank token and a non-blank dob, so a token with an empty dob still gives
     * false.
     */
    val onboarded: Boolean get() = !token.isNullOrBlank() && dob.isNotBlank()

    fun clear() {
        // Wipe everything except the free-chat state, fallback device id and first-chat flag.
        val f = freeUsed; val s = freeSecs; val fb = fallbackId; val sf = sentFirstChat
        // The clear is queued with apply, and the four saved values are rewritten right after it.
        // Those keys come back while all others reset to their defaults.
        sp.edit().clear().apply()
        freeUsed = f; freeSecs = s; fallbackId = fb; sentFirstChat = sf
    }
}
