/*
 * Checks that start-up sends the Firebase messaging token to the stub's record for this device,
 * keyed by DeviceId. Also checks that googleSignIn reads a JWT credential's payload, applies the
 * matching stub account by email, and reports (ok, hasBirth) through its callback.
 */
package com.sysabex.app

import com.google.firebase.messaging.FirebaseMessaging
import com.sysabex.app.data.DeviceId
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class PushAndGoogleTest : AppHarness() {
    /**
     * Builds an unsigned JWT: header, payload and "sig" as unpadded base64url segments joined by
     * dots.
     */
    private fun jwt(payload: String) = listOf("""{"alg":"none"}""", payload, "sig")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    @Test fun theStartRegistersThisDevicesPushToken() {
        launch()
        until { server.devices[DeviceId.get(app)]?.fcmToken != null }
        assertEquals(FirebaseMessaging.getInstance().token.result, server.devices[DeviceId.get(app)]!!.fcmToken)
    }

    @Test fun googleSignInAppliesTheAccountAndReportsABirthDateOnRecord() {
        // This stub account has a birth date and an email for sign-in to find.
        serverAccount(name = "Asha", walletPaise = 4_200, dob = "1995-03-07").email = "asha@example.com"
        val vm = booted()
        val results = mutableListOf<Pair<Boolean, Boolean>>()
        vm.googleSignIn(jwt("""{"email":"asha@example.com","name":"Asha R"}""")) { ok, hasBirth -> results += ok to hasBirth }
        settle { results.isNotEmpty() }
        assertEquals(listOf(true to true), results)
        // The account's name, wallet and birth date reach both state and prefs; the "Asha R" from
        // the token is not used.
        assertEquals(listOf("Asha", 4_200L, "1995-03-07"), listOf(vm.state.value.name, prefs.walletPaise, prefs.dob))
        vm.googleSignIn(jwt("""{"email":"new@example.com","name":"New"}""")) { ok, hasBirth -> results += ok to hasBirth }
        settle { results.size == 2 }
        // An unknown email still signs in, but with no birth date on record.
        assertEquals(true to false, results[1])
        vm.googleSignIn(" ") { ok, hasBirth -> results += ok to hasBirth }
        // A blank credential reports failure at once, with no wait.
        assertEquals(false to false, results[2])
        vm.googleSignIn("not-a-jwt") { ok, hasBirth -> results += ok to hasBirth }
        settle { results.size == 4 }
        // A string that is not a JWT fails later and sets the error text.
        assertEquals(false to false, results[3])
        assertEquals("Could not read the Google credential", vm.state.value.error)
    }
}
