package com.sysabex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sysabex.app.data.DeviceId
import com.sysabex.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

class AccountTest : AppHarness() {
    @Test fun savedAccountBootsToMainRefreshedFromTheServer() {
        val a = savedAccount(name = "Ravi", walletPaise = 100)
        a.name = "Ravi Kumar"; a.walletPaise = 25_000
        server.devices[DeviceId.get(app)] = BackendStub.Device().apply { freeSecs = 45 }
        prefs.chats = """{"tara-love":[{"role":"user","text":"Will I marry soon?"}]}"""
        prefs.chatTimes = """{"tara-love":${System.currentTimeMillis()}}"""
        launch()
        await("Hello, Ravi Kumar")
        await("₹250")
        until { prefs.freeSecs == 45 }
        assertEquals(a.token, server.events.single { it["event"] == "app_open" }["token"])
        click("History")
        await("Will I marry soon?")
    }

    @Test fun knownPhoneSignsInAndReplacesTheBackStack() {
        serverAccount(phone = "9876543210", name = "Asha", walletPaise = 12_300, dob = "1995-03-07")
        prefs.tob = "06:30"
        launch()
        await("Continue with phone")
        ui.onNode(hasSetTextAction()).performTextInput("987654321")
        ui.onNodeWithText("Continue with phone").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextInput("0")
        ui.onNodeWithText("Continue with phone").assertIsEnabled().performClick()
        await("Hello, Asha")
        await("₹123")
        // The server's birth date is stored; the time it doesn't hold keeps the stored one.
        assertEquals(listOf("1995-03-07", "06:30"), listOf(prefs.dob, prefs.tob))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.onNodeWithText("Continue with phone").assertDoesNotExist()
    }

    @Test fun unknownPhoneGoesToRewardWithLoginBehind() {
        launch()
        await("Continue with phone")
        ui.onNode(hasSetTextAction()).performTextInput("9000000001")
        click("Continue with phone")
        await("Congratulations!")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("Continue with phone")
    }

    @Test fun deviceLockedToAnotherPhoneShowsTheServerError() {
        server.devices[DeviceId.get(app)] = BackendStub.Device().apply { account = serverAccount(phone = "9111111111") }
        launch()
        await("Continue with phone")
        ui.onNode(hasSetTextAction()).performTextInput("9222222222")
        click("Continue with phone")
        await("already linked to +91 9111111111")
        ui.onNodeWithText("Continue with phone").assertIsEnabled()
    }

    @Config(qualifiers = "ar-rEG")   // a language whose digits aren't 0-9
    @Test fun newUserOnboardsInSixStepsAndTheServerHoldsTheAccount() {
        launch()
        await("Skip")
        click("Skip")
        await("Congratulations!")
        click("Continue")
        await("What is your name?")
        ui.onNodeWithText("Next").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextInput("Meera")
        click("Next")
        ui.onNode(hasSetTextAction()).performTextInput("9333333333")
        click("Next")
        ui.onNodeWithText("Next").assertIsNotEnabled()
        click("👩")
        click("Next")
        await("Enter your birth date")
        spin(wheel("1", 31), 30)
        spin(wheel("Jan", 12), 1)   // 31 Feb becomes 29 Feb 2000
        click("Next")
        spin(wheel("1", 12), 11)   // 12 AM
        spin(wheel("00", 60), 5)
        click("Next")
        click("Mumbai")
        click("Start free chat")
        await("Hello, Meera")
        val a = server.accounts.values.single()
        assertEquals(listOf("Meera", "9333333333", "2000-02-29", "00:05", "Mumbai, India"), listOf(a.name, a.phone, a.dob, a.tob, a.pob))
        assertEquals(a.token, prefs.token)
        assertEquals("Female", prefs.gender)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.onNodeWithText("Start free chat").assertDoesNotExist()
    }

    @Test fun settingsShowsTheAccountAndEditSavesItWithTheSameToken() {
        val a = savedAccount(phone = "9876543210", name = "Ravi", walletPaise = 5_000)
        a.pob = "Pune"; prefs.pob = "Pune"
        launch()
        await("Hello, Ravi")
        ui.onNodeWithContentDescription("menu").performClick()
        listOf("+91 9876543210", "₹50", "14 Oct 2000", "Not provided", "Pune").forEach { await(it) }
        ui.onNodeWithText("Edit").performScrollTo().performClick()
        await("Edit details")
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement("Ravi Kumar")
        ui.onAllNodes(hasSetTextAction())[2].performTextReplacement("Nashik")
        spin(wheel("1", 31), 30)
        spin(wheel("Jan", 12), 3)   // 31 Apr becomes 30 Apr
        ui.onNodeWithText("Save changes").performScrollTo().performClick()
        await("Your birth details")
        await("Nashik")
        assertEquals(listOf("Ravi Kumar", "Nashik", "2000-04-30"), listOf(a.name, a.pob, a.dob))
        assertEquals(listOf(a.token), server.accounts.keys.toList())
    }

    @Test fun editWheelsTurn12HourTimesInto24HourOnes() {
        val a = savedAccount()
        prefs.tob = "00:15"; prefs.pob = "Pune"
        launch()
        await("Hello, Ravi")
        ui.onNodeWithContentDescription("menu").performClick()
        fun save(hour: Int?, pm: Int?): String? {
            ui.onNodeWithText("Edit").performScrollTo().performClick()
            await("Edit details")
            hour?.let { spin(wheel("1", 12), it) }
            pm?.let { spin(wheel("AM", 2), it) }
            ui.onNodeWithText("Save changes").performScrollTo().performClick()
            await("Your birth details")
            return a.tob
        }
        assertEquals("00:15", save(null, null))   // 00 shows as 12 AM and saves back as 00
        assertEquals("15:15", save(2, 1))          // 3 PM
        assertEquals("12:15", save(11, null))      // 15 showed as 3 PM; 12 PM stays 12
    }

    @Test fun logoutGoesToLoginAndKeepsOnlyTheTrialState() {
        savedAccount(phone = "9876543210")
        server.devices[DeviceId.get(app)] = BackendStub.Device().apply { freeSecs = 0; freeUsed = true }
        launch()
        await("Hello, Ravi")
        ui.onNodeWithContentDescription("menu").performClick()
        ui.onNodeWithText("Logout").performScrollTo().performClick()
        await("Continue with phone")
        assertEquals(listOf(null, "", "", true, 0), listOf(prefs.token, prefs.name, prefs.phone, prefs.freeUsed, prefs.freeSecs))
    }
}
