package com.sysabex.app.data

// Subscription verify
data class VerifyReq(
    val razorpay_payment_id: String?,
    val razorpay_order_id: String? = null,
    val razorpay_subscription_id: String? = null,
    val razorpay_signature: String?,
    val token: String?
)
