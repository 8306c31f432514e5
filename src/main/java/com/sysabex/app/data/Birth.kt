package com.sysabex.app.data

/**
 * Birth details; date is "yyyy-MM-dd" and time "HH:mm" (24-hour). Every field may be missing.
 */
data class Birth(
    val name: String? = null,
    val phone: String? = null,
    val date: String? = null,
    val time: String? = null,
    val place: String? = null,
)
