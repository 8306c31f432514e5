/*
 * Every field has a default, so a missing field reads as false, null or zero.
 */
package com.sysabex.app.data

data class DeviceRes(
    val ok: Boolean = false,
    val freeSecs: Int? = null,
    val freeUsed: Boolean? = null,
    val matchesToday: Int? = 0,
    val tracked: Boolean? = false,
)
