/*
 * Hosts the Compose UI and runs the wallet recharge payment through Razorpay Checkout. At startup
 * it asks for notification permission and registers the device's push token, then hands itself to
 * GuruNav as the PaymentLauncher. A recharge asks the server for an order, opens Checkout with the
 * order's details, and gets the result back through the Checkout listener callbacks. Each stage
 * updates the payment loading flag in the shared GuruViewModel, so the UI reflects progress until
 * the last callback clears it.
 */
package com.sysabex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.sysabex.app.data.ApiClient
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.OrderReq
import com.sysabex.app.data.Prefs
import com.sysabex.app.data.VerifyReq
import com.sysabex.app.fcm.GuruMessagingService
import com.sysabex.app.ui.GuruNav
import com.sysabex.app.ui.theme.GuruTheme
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hosts the Jetpack Compose app. Also owns the Razorpay Checkout lifecycle
 * (the SDK must be launched from an Activity and reports back via these callbacks).
 *
 * The order is created server-side; success is verified server-side, then the
 * verified wallet balance is written into the ViewModel.
 */
class MainActivity : ComponentActivity(), PaymentResultWithDataListener, PaymentLauncher {

    private val vm: GuruViewModel by viewModels()

    // Ask for notification permission (Android 13+). Best-effort — the result is ignored.
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installs the splash screen. Must run before super.onCreate().
        installSplashScreen()
        enableEdgeToEdge() // draw content edge-to-edge
        super.onCreate(savedInstanceState)
        Checkout.preload(applicationContext)
        setupPush()
        // Passing this as the second argument gives Compose screens a way to call rechargeWallet
        // without holding the Activity's payment callbacks themselves.
        setContent { GuruTheme { GuruNav(vm, this) } }
    }

    /** Request notification permission (13+) and register this device's FCM token. */
    private fun setupPush() {
        // The runtime prompt is only needed from API 33 on, and only while permission is still
        // denied, so older devices and repeat launches skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (t.isSuccessful) t.result?.let { GuruMessagingService.registerToken(applicationContext, it) }
            }
        } catch (_: Throwable) { /* push registration is best-effort */ }
    }

    /**
     * Flags loading before the network call, so the UI reflects the pending order until Checkout
     * opens or the order request fails.
     */
    override fun rechargeWallet(amountRs: Int, promo: String?) {
        val token = Prefs(this).token
        vm.track("app_pay_start")
        vm.setPaymentLoading(true)
        lifecycleScope.launch {
            // A thrown network or parse error becomes null, so it takes the same early-exit path
            // as a server refusal.
            val res = try { ApiClient.api.order(OrderReq(amountRs, token, promo)) } catch (_: Throwable) { null }
            // A missing orderId means no payable order exists, so loading is cleared here because
            // Checkout will never call back.
            if (res?.orderId == null) {
                vm.setPaymentLoading(false)
                toast(res?.error ?: "Could not start payment")
                return@launch
            }
            res.promoError?.let { toast(it) }
            // When the server gives no credit figure, the credit defaults to the base amount: ₹500
            // becomes 50000 paise, and 50000 / 100 gives 500 for the description.
            val credit = res.creditPaise ?: (amountRs * 100L)
            val creditRs = credit / 100
            val options = JSONObject().apply {
                put("order_id", res.orderId)
                // Fallback amount is in paise with 18% GST included: 500 × 118 = 59000 paise,
                // which is ₹590.
                put("amount", res.amount ?: (amountRs * 118L))
                put("description", "₹$amountRs + 18% GST → ₹$creditRs wallet")
            }
            openCheckout(options)
        }
    }

    /** Launch Checkout with the given params merged onto the branding defaults + prefill. */
    private fun openCheckout(extra: JSONObject) {
        try {
            val c = Checkout().apply { setKeyID("YOUR_RAZORPAY_KEY_ID") }
            val options = JSONObject().apply {
                put("name", "Astro Nova AI")
                put("currency", "INR")
                put("theme", JSONObject().put("color", "#4B2FA8"))
                Prefs(this@MainActivity).phone.takeIf { it.isNotBlank() }
                    ?.let { put("prefill", JSONObject().put("contact", it)) }
                // Copied last, so order-specific keys replace any same-named branding defaults.
                extra.keys().forEach { put(it, extra.get(it)) }
            }
            c.open(this, options)
        } catch (e: Exception) {
            toast("Payment error: ${e.message}")
        } finally {
            // Runs once open returns or throws. From then on the result arrives only through
            // onPaymentSuccess or onPaymentError.
            vm.setPaymentLoading(false)
        }
    }

    override fun onPaymentSuccess(paymentId: String?, data: PaymentData?) {
        // Verify server-side, then sync the verified balance.
        vm.setPaymentLoading(true)
        val token = Prefs(this).token
        // A blank subscription id is sent as null, so the server sees the field as absent rather
        // than empty.
        val subId = data?.data?.optString("razorpay_subscription_id")?.takeIf { it.isNotBlank() }
        // Order id and signature may be missing; treat a failure to read them as null.
        val orderId = runCatching { data?.orderId }.getOrNull()
        val signature = runCatching { data?.signature }.getOrNull()
        lifecycleScope.launch {
            val res = try {
                ApiClient.api.verify(
                    VerifyReq(
                        razorpay_payment_id = paymentId,
                        razorpay_order_id = orderId,
                        razorpay_subscription_id = subId,
                        razorpay_signature = signature,
                        token = token
                    )
                )
            } catch (_: Throwable) { null }
            vm.setPaymentLoading(false)
            // Only a confirmed verification writes the returned balance and plan expiry directly
            // into the ViewModel.
            if (res?.ok == true) {
                vm.onWalletTopUp(res.walletPaise, res.planExpiry)
                toast("Payment successful 🎉")
            } else {
                // If verification fails or the server is unreachable, the payment may still have
                // gone through, so the user's data is reloaded from the server instead.
                vm.refreshMe()
                toast("Payment received — updating your balance…")
            }
        }
    }

    /**
     * Every error code and response produces the same message and clears loading.
     */
    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        vm.setPaymentLoading(false)
        toast("Payment cancelled")
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
