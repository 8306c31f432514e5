/*
 * Every field is nullable and has a default, so an empty result has a null token and error and a
 * walletPaise of zero.
 */
package com.sysabex.app.data

data class GoogleAuthRes(
    val token: String? = null,
    val name: String? = null,
    val email: String? = null,
    val walletPaise: Long? = 0,
    val planExpiry: String? = null,
    val birth: Birth? = null,
    val error: String? = null,
)
