/*
 * A Birth is required, and recoverOnly and device are null when omitted.
 */
package com.sysabex.app.data

data class GuestReq(
    val birth: Birth,
    val recoverOnly: Boolean? = null,
    val device: String? = null,
)
