/*
 * Tests the wallet recharge flow through Razorpay Checkout under Robolectric. Paying, or calling
 * rechargeWallet, first makes the stub create an order; checkout() then finds the intent started
 * for CheckoutActivity and parses its OPTIONS extra. The tests play Checkout's part by calling the
 * activity's onPaymentSuccess or onPaymentError directly, with a PaymentData built by reflection.
 * A success is verified by a signature, which the stub's hmac makes over "order|payment". The
 * tests check the toasts, the stub account's wallet and first-recharge flag, and the labels on
 * screen.
 */
package com.sysabex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.razorpay.PaymentData
import com.sysabex.app.data.DeviceId
import com.sysabex.stub.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PaymentTest : AppHarness() {
    /** The options Razorpay Checkout was opened with. */
    private fun checkout(): JSONObject {
        var started: android.content.Intent? = null
        // Each read takes the next queued intent off the queue, so polling skips other started
        // activities until Checkout's appears.
        until {
            started = shadowOf(activity()).nextStartedActivityForResult?.intent
            started?.component?.className == "com.razorpay.CheckoutActivity"
        }
        // The options arrive as a JSON string extra named OPTIONS.
        return JSONObject(started!!.getStringExtra("OPTIONS")!!)
    }

    /** What Checkout hands onPaymentSuccess; its setters are not public. */
    private fun paymentData(orderId: String, signature: String) = PaymentData().also { d ->
        mapOf("setOrderId" to orderId, "setSignature" to signature).forEach { (setter, value) ->
            PaymentData::class.java.getDeclaredMethod(setter, String::class.java).apply { isAccessible = true }.invoke(d, value)
        }
    }

    /**
     * Only the most recent toast is compared, so a later toast hides an earlier one.
     */
    private fun awaitToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    @Test fun aPackPaidAndVerifiedCreditsTheWallet() {
        val a = savedAccount(phone = "9876543210")
        launch()
        click("Wallet")
        // The ₹299 pack: 18% GST is 53.82, the total is 352.82, and a first recharge credits twice
        // the pack, ₹598.
        listOf("Wallet balance", "POPULAR", "₹53.82", "₹352.82", "Wallet credit (2x 🎁)", "₹598", "Get ₹299 extra", "+100%").forEach { await(it) }
        click("₹499")
        // The ₹499 pack: GST 89.82, total 588.82, credit 998 (2 × 499).
        listOf("₹89.82", "₹588.82", "₹998").forEach { await(it) }
        click("₹299")
        val loading = mutableListOf<Boolean>()
        // An Unconfined collector records paymentLoading from every state as it is emitted.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { vm().state.collect { loading += it.paymentLoading } } }
        ui.onNodeWithText("Pay ₹352.82 → get ₹598").performScrollTo().performClick()
        val options = checkout()
        val order = server.orders.keys.single()
        // An amount of 35_282 paise is ₹352.82.
        assertEquals(listOf(order, 35_282, "₹299 + 18% GST → ₹598 wallet"), listOf(options["order_id"], options["amount"], options["description"]))
        assertEquals(listOf(app.getString(R.string.app_name), "INR", "9876543210"), listOf(options["name"], options["currency"], options.getJSONObject("prefill")["contact"]))
        // Dropping consecutive repeats leaves the changes: loading turned on for the order and off
        // again once Checkout opened.
        assertEquals(listOf(false, true, false), loading.filterIndexed { i, b -> i == 0 || b != loading[i - 1] })
        watch.cancel()
        // The signature is the stub's HMAC over "order|pay_1", so verification succeeds.
        scenario.onActivity { it.onPaymentSuccess("pay_1", paymentData(order, server.hmac("$order|pay_1"))) }
        awaitToast("Payment successful 🎉")
        // 59_800 paise is the doubled ₹598 credit.
        assertEquals(59_800L, a.walletPaise)
        until { ui.onAllNodesWithText("₹598").fetchSemanticsNodes().size >= 2 }   // top bar and wallet
        // Nothing offers doubled money any more: not the credit, the hero's ribbon or a tile.
        listOf("2x", "DOUBLE", "extra", "+100%").forEach { assertTrue(it, ui.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty()) }
        // A verified payment clears the first-recharge offer.
        assertFalse(a.firstRecharge)
    }

    @Test fun anUnverifiedPaymentRefreshesTheBalanceAndACancelSaysSo() {
        val a = savedAccount()
        launch()
        await("Hello, Ravi")
        scenario.onActivity { it.rechargeWallet(149) }
        val order = checkout().getString("order_id")
        // The server-side balance changes here, so the refresh that follows an unverified payment
        // shows ₹777.
        a.walletPaise = 77_700
        // A "forged" signature fails verification.
        scenario.onActivity { it.onPaymentSuccess("pay_2", paymentData(order, "forged")) }
        awaitToast("Payment received — updating your balance…")
        await("₹777")
        // The stub leaves the order unpaid.
        assertFalse(server.orders[order]!!.paid)
        // An error callback with code 0 is reported as a cancel.
        scenario.onActivity { it.onPaymentError(0, "cancelled", null) }
        awaitToast("Payment cancelled")
    }

    @Test fun aRefusedOrMissingOrderEndsInAToast() {
        val a = savedAccount()
        launch()
        await("Hello, Ravi")
        // With its token removed, the account is unknown to the stub, and the order request is
        // refused.
        server.accounts.remove(a.token)
        scenario.onActivity { it.rechargeWallet(299) }
        awaitToast("Please sign in again")
        // The loading flag is reset after the refusal.
        assertFalse(vm().state.value.paymentLoading)
        // A reply without an orderId cannot open Checkout.
        server.replies["api/rzp-order"] = "{}"
        scenario.onActivity { it.rechargeWallet(299) }
        awaitToast("Could not start payment")
    }

    @Test fun withoutTheServersFiguresCheckoutChargesTheAmountWithGstForItsOwnCredit() {
        savedAccount()
        launch()
        await("Hello, Ravi")
        // With only an order id and none of the server's figures, the app computes 299 × 1.18 =
        // 352.82 itself (35_282 paise) and credits just ₹299.
        server.replies["api/rzp-order"] = """{"orderId":"order_plain"}"""
        scenario.onActivity { it.rechargeWallet(299) }
        val options = checkout()
        assertEquals(listOf(35_282, "₹299 + 18% GST → ₹299 wallet"), listOf(options["amount"], options["description"]))
        assertFalse(options.has("prefill"))   // a guest has no phone to prefill
    }

    @Test fun theChatsRechargeCardStartsTheSameFlow() {
        savedAccount()
        // The trial is marked used both locally and on the stub, so the chat offers a recharge
        // card.
        prefs.freeUsed = true
        server.devices[DeviceId.get(app)] = BackendStub.Device().apply { freeSecs = 0; freeUsed = true }
        launch()
        ui.onAllNodesWithText("Chat")[0].performClick()
        ui.mainClock.advanceTimeBy(1_000)
        await("Add ₹49 → get ₹98 🎁")
        click("Add ₹49 → get ₹98 🎁")
        val options = checkout()
        // 49 × 1.18 = 57.82 gives 5_782 paise, and the first recharge doubles the credit to ₹98.
        assertEquals(listOf(5_782, "₹49 + 18% GST → ₹98 wallet"), listOf(options["amount"], options["description"]))
    }

    @Test fun aPlanReplacesTheBalanceInEveryLabel() {
        val a = savedAccount(walletPaise = 5_000)
        // A year-2099 expiry counts as an active plan.
        a.planExpiry = "2099-12-31T00:00:00.000Z"
        launch()
        // While the plan runs, labels say Unlimited instead of the ₹50 balance.
        await("Unlimited")
        ui.onNodeWithContentDescription("menu").performClick()
        await("Unlimited plan")
        await("Active ♾️")
        // 84 hours is 3.5 days, and it is shown as "3 days left", so partial days are dropped.
        a.planExpiry = Instant.now().plusSeconds(84 * 3600).toString()
        vm().refreshMe()
        await("3 days left")
        ui.onNodeWithContentDescription("back").performClick()
        // The short "3d" form is what shows outside the menu.
        await("3d")
        ui.onAllNodesWithText("Chat")[0].performClick()
        await("Unlimited 3d")
    }
}
