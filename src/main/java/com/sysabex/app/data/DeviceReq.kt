/*
 * Carries a device string plus optional freeSecs and freeUsed values.
 */
package com.sysabex.app.data

data class DeviceReq(
    val device: String,
    val freeSecs: Int? = null,
    val freeUsed: Boolean? = null,
)
