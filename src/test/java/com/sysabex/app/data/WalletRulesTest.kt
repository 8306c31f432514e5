/*
 * Tests how the view model merges the server's wallet and plan figures. onWalletTopUp and
 * refreshMe write server values into state and prefs. Null wallets and error replies are skipped,
 * while a null plan expiry clears the plan. planActive, isComp and planDaysLeft are derived from
 * planExpiry.
 */
package com.sysabex.app.data

import com.sysabex.app.AppHarness
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The view model's wallet and plan rules, run against the backend stand-in without a screen. */
class WalletRulesTest : AppHarness() {
    /**
     * An ISO instant h hours from now, cut to millisecond precision and ending in Z.
     */
    private fun inHours(h: Long) = Instant.now().plusSeconds(h * 3600).toString().take(23) + "Z"

    @Test fun aTopUpSetsWhatTheServerSentAndKeepsWhatItDidNot() {
        savedAccount(walletPaise = 1_000)
        val vm = booted()
        vm.onWalletTopUp(null, null)
        // Nulls change nothing: the wallet stays at 1_000 and there is no plan.
        assertEquals(listOf(1_000L, null, false), vm.state.value.let { listOf(it.walletPaise, it.planExpiry, it.firstRecharge) })
        val plan = inHours(48)
        vm.onWalletTopUp(5_000, plan)
        assertEquals(listOf(5_000L, plan), listOf(prefs.walletPaise, prefs.planExpiry))
        vm.onWalletTopUp(6_000, null)
        // A null plan keeps the earlier one.
        assertEquals(listOf(6_000L, plan), vm.state.value.let { listOf(it.walletPaise, it.planExpiry) })
        assertTrue(server.events.any { it["event"] == "app_pay_done" })
    }

    @Test fun refreshMeTakesTheServersWalletAndPlanKeepingOnlyAMissingWallet() {
        val a = savedAccount(walletPaise = 1_000)
        a.walletPaise = 2_500; a.planExpiry = inHours(24); a.firstRecharge = false
        val vm = booted()
        // At boot, the stub's 2_500 replaces the saved 1_000.
        assertEquals(listOf(2_500L, a.planExpiry, false), vm.state.value.let { listOf(it.walletPaise, it.planExpiry, it.firstRecharge) })
        server.replies["api/me"] = """{"walletPaise":null,"planExpiry":null}"""
        vm.refreshMe()
        settle { server.requests.count { it.first == "api/me" } == 2 }
        assertEquals(2_500L, vm.state.value.walletPaise)
        // A null wallet is kept, but a null plan clears the stored expiry.
        assertNull(prefs.planExpiry)
        server.replies["api/me"] = """{"error":"Unknown account","walletPaise":0}"""
        vm.refreshMe()
        settle { server.requests.count { it.first == "api/me" } == 3 }
        // A reply with an error is ignored, so its walletPaise of 0 is not applied.
        assertEquals(2_500L, vm.state.value.walletPaise)
    }

    @Test fun aPlanCountsWholeDaysUnlessItIsComplimentary() {
        val a = savedAccount()
        a.planExpiry = inHours(36)
        val vm = booted()
        // 36 hours counts as 1 whole day.
        assertEquals(listOf(true, false, 1), listOf(vm.planActive(), vm.isComp(), vm.planDaysLeft()))
        a.planExpiry = "2099-12-31T00:00:00.000Z"
        vm.refreshMe()
        settle { vm.isComp() }
        // The year-2099 expiry counts as complimentary and reports 9999 days.
        assertEquals(listOf(true, 9999), listOf(vm.planActive(), vm.planDaysLeft()))
        a.planExpiry = inHours(-1)
        vm.refreshMe()
        settle { !vm.isComp() }
        // An expiry one hour past is inactive, with 0 days.
        assertEquals(listOf(false, 0), listOf(vm.planActive(), vm.planDaysLeft()))
    }
}
