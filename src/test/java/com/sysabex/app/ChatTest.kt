package com.sysabex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sysabex.app.data.Content
import com.sysabex.app.data.DeviceId
import com.sysabex.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppHarness() {
    private fun openChat(index: Int) {
        ui.onAllNodesWithText("Chat")[index].performClick()
        await("● online")
    }

    private fun send(text: String) {
        ui.onNode(hasSetTextAction()).performTextInput(text)
        ui.onNodeWithContentDescription("send").performClick()
    }

    private fun models(pid: String) = vm().state.value.messagesByPersona[pid].orEmpty().count { it.role == "model" }

    @Test fun homeShowsBannersThatMoveOnAndThePersonasWhoseChatOpens() {
        savedAccount()
        launch()
        await("First chat FREE 🎉")
        listOf("Guru Vedic", "Tara", "4.9", "52.4k chats", "12+ yrs experience", "₹5/min").forEach { await(it) }
        fun shown() = Content.banners.indexOfFirst { b ->
            ui.onAllNodesWithText(b.title).fetchSemanticsNodes().any { it.boundsInRoot.left in 1f..100f }
        }
        val first = shown()
        ui.mainClock.advanceTimeBy(4_000)
        assertEquals((first + 1) % Content.banners.size, shown())
        openChat(1)
        await("Tara")
        await("₹9/min")
        assertEquals("tara-love", vm().state.value.selectedPersona)
    }

    @Test fun aQuestionGetsItsReplyInBubblesOneAfterAnother() {
        savedAccount(name = "Ravi")
        launch()
        openChat(0)
        ui.onNodeWithContentDescription("send").performClick()
        send("Will my career grow?")
        await("Will my career grow?")
        assertTrue(vm().state.value.sending)
        send(" again")   // a second send while the reply is pending sends nothing
        val seen = mutableSetOf<Int>()
        until { seen += models("guru-vedic"); models("guru-vedic") == 3 }
        assertEquals(setOf(0, 1, 2, 3), seen)
        await("Namaste Ravi 🙏 Guru Vedic here.")
        await("Saturn rewards steady effort")
        assertEquals(1, server.requests.count { it.first == "api/chat" })
        assertEquals(4, vm().state.value.messagesByPersona["guru-vedic"]!!.size)
    }

    @Test fun theFreeMeterCountsDownSyncsAndEndsInTheRechargeCard() {
        savedAccount()
        launch()
        openChat(0)
        await("⏱ Free 2:00")
        val device = DeviceId.get(app)
        for (left in 105 downTo 15 step 15) {
            ui.mainClock.advanceTimeBy(15_000)
            settle { server.devices[device]?.freeSecs == left }
        }
        await("⏱ Free 0:15")
        ui.mainClock.advanceTimeBy(15_000)
        until { server.devices[device]?.freeUsed == true }
        await("Your free chat is over 🙏")
        assertTrue(server.events.any { it["event"] == "app_trial_end" })
        click("Dismiss")
        assertFalse(vm().state.value.needRecharge)
        ui.mainClock.advanceTimeBy(1_000)   // the empty wallet can't pay the next minute
        await("More options")
        click("More options")
        await("Recharge")
    }

    @Test fun paidTimeChargesThePersonasRateEachMinute() {
        savedAccount(walletPaise = 10_000)
        prefs.freeUsed = true
        server.devices[DeviceId.get(app)] = BackendStub.Device().apply { freeSecs = 0; freeUsed = true }
        launch()
        openChat(1)
        await("₹100")
        ui.mainClock.advanceTimeBy(60_000)
        await("₹91")
        assertEquals(9_100L, prefs.walletPaise)
    }

    @Test fun theServersNeedRechargeAndNeedAuthShowTheCard() {
        val a = savedAccount()
        launch()
        openChat(0)
        until { server.devices.isNotEmpty() }
        server.devices.values.single().freeUsed = true
        send("Hello?")
        await("Your free chat is over 🙏")
        click("Dismiss")
        assertFalse(vm().state.value.needRecharge)
        server.devices.values.single().freeUsed = false
        server.accounts.remove(a.token)
        send("Hello again?")
        await("Your free chat is over 🙏")
        assertEquals(0, models("guru-vedic"))
    }

    @Test fun historyListsChatsNewestFirstSurvivesARestartAndClears() {
        savedAccount()
        launch()
        openChat(1)
        send("Will I marry soon?")
        until { models("tara-love") == 3 }
        ui.onNodeWithContentDescription("back").performClick()
        openChat(0)
        send("Will my career grow?")
        until { models("guru-vedic") == 3 }
        scenario.close()
        launch()
        click("History")
        await("Chat history")
        val rows = listOf("Guru Vedic", "Tara").map { ui.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(rows[0] < rows[1])
        assertEquals(2, ui.onAllNodesWithText("now").fetchSemanticsNodes().size)
        click("Tara")
        await("Past chat · read only")
        await("Will I marry soon?")
        ui.onNodeWithContentDescription("back").performClick()
        click("Clear all")
        click("Clear")
        await("No past chats yet")
        assertEquals("{}", prefs.chats)
    }
}
