package com.sysabex.app.data

/**
 * Bundles two Birth records; token and device default to null when omitted.
 */
data class MatchReq(
    val boy: Birth,
    val girl: Birth,
    val token: String? = null,
    val device: String? = null
)
