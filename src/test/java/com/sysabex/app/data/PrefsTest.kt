/*
 * Tests Prefs directly on Robolectric's application: the onboarded rule, what clear() keeps, and
 * how DeviceId derives an id from ANDROID_ID or a stored fallback. The prefs getter makes a new
 * Prefs on each use, so every read goes to shared storage rather than to one instance.
 */
package com.sysabex.app.data

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A new instance each time, so values must persist to be seen.
     */
    private val prefs get() = Prefs(app)

    @Test fun onboardedNeedsBothATokenAndABirthDate() {
        assertFalse(prefs.onboarded)
        prefs.token = "t"
        assertFalse(prefs.onboarded)
        prefs.dob = "2000-10-14"
        assertTrue(prefs.onboarded)
        // A blank token counts as no token.
        prefs.token = " "
        assertFalse(prefs.onboarded)
    }

    @Test fun clearKeepsOnlyTheTrialTheFallbackIdAndTheFirstChatFlag() {
        val p = prefs
        p.token = "t"; p.name = "n"; p.dob = "2000-10-14"; p.walletPaise = 5; p.chats = "{}"
        p.freeUsed = true; p.freeSecs = 7; p.fallbackId = "f"; p.sentFirstChat = true
        p.clear()
        // After clear: no token, empty strings and a zero wallet.
        assertEquals(listOf(null, "", "", 0L, ""), listOf(p.token, p.name, p.dob, p.walletPaise, p.chats))
        // These four survive clear().
        assertEquals(listOf(true, 7, "f", true), listOf(p.freeUsed, p.freeSecs, p.fallbackId, p.sentFirstChat))
    }

    @Test fun deviceIdHashesTheAndroidIdOrAStoredFallback() {
        fun fresh(androidId: String?): String {
            // Resets the private cached id by reflection, or get would keep returning the first
            // id.
            DeviceId::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(DeviceId, null)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
            return DeviceId.get(app)
        }
        assertEquals("64e3e98a6a958ce27a041367148d53aeef1c27a6ba8f59c7918dc62b9ecf4022", fresh("abc123"))
        // No fallback is stored while ANDROID_ID exists.
        assertEquals("", prefs.fallbackId)
        val fallback = fresh(null)
        // A missing ANDROID_ID makes a fallback that is stored in prefs.
        val stored = prefs.fallbackId
        assertNotEquals("", stored)
        // The id is lowercase-hex SHA-256 of "astronova:" plus the stored fallback.
        val hash = MessageDigest.getInstance("SHA-256").digest("astronova:$stored".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash, fallback)
        // The id shared by many devices is no id: the stored fallback stands in, across launches.
        assertEquals(fallback, fresh("9774d56d682e549c"))
    }
}
