package com.sysabex.app.data

/**
 * Chat response: the reply, or a flag that the user must recharge or sign in, or an error.
 */
data class ChatRes(
    val reply: String? = null,
    val needRecharge: Boolean? = false,
    val needAuth: Boolean? = false,
    val error: String? = null,
)
