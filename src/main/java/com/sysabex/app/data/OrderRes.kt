/*
 * Carries an order reply: ids, paise amounts, promo outcome and error text.
 */
package com.sysabex.app.data

/**
 * Every field defaults, so replies lacking any field still construct.
 */
data class OrderRes(
    val orderId: String? = null,
    val amount: Long? = null,
    val keyId: String? = null,
    val basePaise: Long? = null,
    val gstPaise: Long? = null,
    val chargePaise: Long? = null,   // what you actually pay
    val creditPaise: Long? = null,   // wallet credit you receive
    val promoApplied: Boolean? = false,
    val firstTime: Boolean? = null,
    val promoError: String? = null,
    val error: String? = null
)
