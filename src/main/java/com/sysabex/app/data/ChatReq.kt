package com.sysabex.app.data

// Chat request: earlier messages, the new one and who asks whom.
data class ChatReq(
    val birth: Birth?,
    val messages: List<Msg>,
    val message: String,
    val token: String?,
    val persona: String,
    val deviceId: String,
)
