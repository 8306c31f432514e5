/*
 * Holds a verify reply; unlike ProfileRes, walletPaise here defaults to null rather than 0.
 */
package com.sysabex.app.data

data class VerifyRes(val ok: Boolean? = false, val walletPaise: Long? = null, val planExpiry: String? = null, val error: String? = null)
