package com.sysabex.app.data

// Event tracking
data class TrackReq(val event: String, val id: String, val token: String? = null)
