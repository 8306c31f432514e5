package com.sysabex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallGoesFromSplashToLogin() {
        rule.onNodeWithText("Your cosmic guide").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Continue with phone").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Enter your mobile number 👇").assertExists()
    }
}
