/*
 * Holds a profile reply, with ok defaulting to false and walletPaise to 0 when they are not
 * passed.
 */
package com.sysabex.app.data

data class ProfileRes(val ok: Boolean? = false, val name: String? = null, val walletPaise: Long? = 0, val planExpiry: String? = null, val birth: Birth? = null, val error: String? = null)
