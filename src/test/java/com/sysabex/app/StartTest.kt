/*
 * Checks that a fresh install with no saved account goes from splash to phone login, and that the
 * stub sees one device and only an app_open event.
 */
package com.sysabex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppHarness() {
    @Test fun freshInstallGoesFromSplashToLogin() {
        // Started directly, with no account saved beforehand.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Your cosmic guide").assertExists()
        await("Continue with phone")
        ui.onNodeWithText("Enter your mobile number 👇").assertExists()
        until { server.devices.isNotEmpty() && server.events.isNotEmpty() }
        assertEquals(listOf("app_open"), server.events.map { it["event"] })
        // A new device starts with 120 free seconds.
        assertEquals(120, server.devices.values.single().freeSecs)
    }
}
