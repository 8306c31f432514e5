package com.sysabex.app.data

// Account refresh
data class MeReq(val token: String)
