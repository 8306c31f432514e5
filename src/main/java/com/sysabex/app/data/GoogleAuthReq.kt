/*
 * Pairs a credential string with an optional Birth, which is null by default.
 */
package com.sysabex.app.data

data class GoogleAuthReq(
    val credential: String,
    val birth: Birth? = null,
)
