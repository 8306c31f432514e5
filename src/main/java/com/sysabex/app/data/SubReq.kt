package com.sysabex.app.data

// Subscription create
data class SubReq(val token: String?, val days: Int)
