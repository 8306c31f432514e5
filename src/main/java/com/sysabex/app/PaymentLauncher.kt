package com.sysabex.app

/**
 * Bridges Compose screens (which can't host Activity callbacks) to the Activity-owned
 * Razorpay Checkout flow. MainActivity implements this and passes itself into GuruNav.
 */
interface PaymentLauncher {
    /**
     * Create a server-side Razorpay order for [amountRs] (wallet top-up, +18% GST), passing
     * the optional [promo] code to the server. On verified success the wallet balance from
     * the server is applied; otherwise the app refreshes the user's data.
     */
    fun rechargeWallet(amountRs: Int, promo: String? = null)
}
