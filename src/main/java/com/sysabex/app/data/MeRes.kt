/*
 * Fields all default: walletPaise to 0, firstRecharge to true, every other field to null.
 */
package com.sysabex.app.data

data class MeRes(
    val name: String? = null,
    val email: String? = null,
    val walletPaise: Long? = 0,
    val planExpiry: String? = null,
    val firstRecharge: Boolean? = true,
    val birth: Birth? = null,
    val error: String? = null
)
