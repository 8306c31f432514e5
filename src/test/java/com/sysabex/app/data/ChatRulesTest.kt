/*
 * Exercises the view model's chat rules with no screen. booted() returns a view model whose state
 * the tests read, and each tickMeter call is one metered second. The trial seconds run out first;
 * after that each full 60 ticks charges one minute from the wallet. Once the wallet cannot pay,
 * needRecharge stops metering and sending. prefs and server hold the local and stub copies of the
 * trial and wallet, and history ids come from persona threads and archived blobs.
 */
package com.sysabex.app.data

import com.sysabex.app.AppHarness
import com.sysabex.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The view model's chat rules, run against the backend stand-in without a screen. */
class ChatRulesTest : AppHarness() {
    /**
     * Re-read on each use.
     */
    private val device get() = DeviceId.get(app)

    private fun msgs(vararg texts: String) = texts.map { Msg("user", it) }

    @Test fun tickMeterCountsTheTrialDownThenChargesEachPaidMinute() {
        savedAccount(walletPaise = 500)
        // 16 free seconds, so one tick reaches 15.
        server.devices[device] = BackendStub.Device().apply { freeSecs = 16 }
        val vm = booted()
        assertEquals(16, vm.state.value.freeSecondsLeft)
        vm.tickMeter()
        settle { server.devices[device]!!.freeSecs == 15 }   // pushed at each multiple of 15
        repeat(14) { vm.tickMeter() }
        // 15 − 14 = 1, both in state and in prefs.
        assertEquals(listOf(1, 1), listOf(vm.state.value.freeSecondsLeft, prefs.freeSecs))
        vm.tickMeter()
        settle { server.devices[device]!!.freeUsed }
        // The wallet can still pay, so using up the trial alone does not ask for a recharge.
        vm.state.value.let { assertEquals(listOf(true, 0, false), listOf(it.freeUsed, it.freeSecondsLeft, it.needRecharge)) }
        assertTrue(prefs.freeUsed)
        repeat(59) { vm.tickMeter() }
        // 59 paid seconds have not yet made a whole minute.
        assertEquals(500L, vm.state.value.walletPaise)
        vm.tickMeter()   // a minute of Guru Vedic at ₹5
        // The 60th tick charges ₹5, which is 500 paise, emptying the wallet.
        assertEquals(listOf(0L, 0L), listOf(vm.state.value.walletPaise, prefs.walletPaise))
        assertTrue(vm.state.value.needRecharge)
        repeat(60) { vm.tickMeter() }   // nothing is metered while a recharge is pending
        assertEquals(0L, vm.state.value.walletPaise)
    }

    @Test fun tickMeterStopsWhileAPlanRuns() {
        val a = savedAccount()
        // A year-2099 expiry makes the plan active.
        a.planExpiry = "2099-12-31T00:00:00.000Z"
        val vm = booted()
        assertTrue(vm.planActive())
        vm.tickMeter()
        // The trial stays at its 120 seconds.
        assertEquals(120, vm.state.value.freeSecondsLeft)
    }

    @Test fun sendSkipsBlankAndPendingSendsTheLast16AndKeepsTheReplyWithItsPersona() {
        savedAccount()
        val old = (1..20).map { "q$it" }
        // Twenty saved messages, q1 to q20, for guru-vedic.
        prefs.chats = """{"guru-vedic":[${old.joinToString(",") { """{"role":"user","text":"$it"}""" }}]}"""
        val vm = booted()
        // The blank send is dropped; the second question arrives while the first is pending and is
        // dropped too.
        vm.send("  ")
        vm.send("How is my year?")
        vm.send("And next year?")
        // Switching persona does not redirect the pending reply.
        vm.selectPersona("tara-love")
        settle { !vm.state.value.sending }
        val chats = server.requests.filter { it.first == "api/chat" }.map { it.second }
        assertEquals(1, chats.size)
        // Only the last 16 earlier messages are sent, q5 to q20; the new question travels
        // separately in "message".
        assertEquals(old.takeLast(16), chats[0].getAsJsonArray("messages").map { it.asJsonObject["text"].asString })
        assertEquals("How is my year?", chats[0]["message"].asString)
        val thread = vm.state.value.messagesByPersona["guru-vedic"]!!
        // The thread holds the 20 old messages, then the question at index 20, then three model
        // messages.
        assertEquals(listOf(20, "How is my year?", 3), listOf(old.size, thread[20].text, thread.drop(21).count { it.role == "model" }))
        assertNull(vm.state.value.messagesByPersona["tara-love"])
    }

    @Test fun sendAsksForARechargeWhenTheTrialIsUsedAndTheWalletCannotPay() {
        savedAccount(walletPaise = 400)
        // 400 paise cannot pay a ₹5 minute once the trial is gone.
        server.devices[device] = BackendStub.Device().apply { freeSecs = 0; freeUsed = true }
        val vm = booted()
        vm.send("Hello?")
        assertTrue(vm.state.value.needRecharge)
        // Nothing is sent and nothing is stored.
        assertFalse(server.requests.any { it.first == "api/chat" })
        assertNull(vm.state.value.messagesByPersona["guru-vedic"])
    }

    @Test fun splitReplyMakesABubbleOfEachParagraph() {
        val vm = booted()
        // Paragraphs split on blank lines, even ones holding only spaces; each is trimmed, single
        // newlines stay, and the trailing newline leaves no empty bubble.
        assertEquals(listOf("One.", "Two,\nstill two.", "Three."), vm.splitReply("One.\n\n Two,\nstill two. \n \nThree.\n"))
        assertEquals(listOf("Just one."), vm.splitReply("Just one."))
    }

    @Test fun startChatArchivesAThreadAndHistoryListsNewestFirst() {
        prefs.chats = """{"tara-love":[{"role":"user","text":"t"}],"guru-vedic":[{"role":"user","text":"g"}]}"""
        prefs.chatTimes = """{"tara-love":1000,"guru-vedic":2000}"""
        prefs.archived = """[{"id":"c_500_maa-jyoti","personaId":"maa-jyoti","messages":[{"role":"user","text":"m"}],"at":500}]"""
        val vm = booted()
        fun ids() = vm.historyOf(vm.state.value).map { it.id }
        // Live threads are listed as a_<persona>; guru-vedic's time of 2000 puts it before
        // tara-love's 1000, and archived blobs keep their stored ids.
        assertEquals(listOf("a_guru-vedic", "a_tara-love", "c_500_maa-jyoti"), ids())
        vm.startChat("pandit-ank")   // no thread yet: only selected
        assertEquals(3, ids().size)
        // tara-love has a thread, so it is archived and selected with an empty live thread.
        vm.startChat("tara-love")
        assertEquals("tara-love", vm.state.value.selectedPersona)
        assertNull(vm.state.value.messagesByPersona["tara-love"])
        val archived = vm.state.value.archived.last()
        // Archived ids take the form c_<number>_<persona>.
        assertTrue(archived.id.matches(Regex("c_\\d+_tara-love")))
        assertEquals(listOf("a_guru-vedic", archived.id, "c_500_maa-jyoti"), ids())
        assertEquals(listOf(Msg("user", "t")), vm.convoById(archived.id)!!.messages)
        vm.deleteConvo("a_guru-vedic")
        vm.deleteConvo("c_500_maa-jyoti")
        assertEquals(listOf(archived.id), ids())
        // historyTimes is empty, so archiving tara-love also dropped its time entry.
        assertTrue(vm.state.value.historyTimes.isEmpty())
        // A new view model reads the same stored state, which shows the changes were saved.
        assertEquals(listOf(archived.id), GuruViewModel(app).let { it.historyOf(it.state.value).map { c -> c.id } })
    }

    @Test fun bootDropsOnlyTheCorruptBlob() {
        prefs.chats = "{not json"
        prefs.chatTimes = """{"tara-love":1000}"""
        prefs.archived = """[{"id":"c_1_tara-love","personaId":"tara-love","messages":[],"at":1}]"""
        // The chats blob is not valid JSON and is dropped, while the times and archive blobs still
        // load.
        val s = booted().state.value
        assertTrue(s.messagesByPersona.isEmpty())
        assertEquals(mapOf("tara-love" to 1000L), s.historyTimes)
        assertEquals(listOf("c_1_tara-love"), s.archived.map { it.id })
    }
}
