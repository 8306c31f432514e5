package com.sysabex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallGoesFromSplashToLogin() {
        rule.onNodeWithText("Your cosmic guide").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Continue with phone").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Enter your mobile number 👇").assertExists()
        rule.waitUntil(5_000) { backend.stub.devices.isNotEmpty() && backend.stub.events.isNotEmpty() }
        assertEquals(listOf("app_open"), backend.stub.events.map { it["event"] })
        assertEquals(120, backend.stub.devices.values.single().freeSecs)
    }
}
