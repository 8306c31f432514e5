/*
 * Carries the guest endpoint's reply: the token, wallet and plan state, stored profile and chats,
 * and device-lock details, with every field nullable.
 */
package com.sysabex.app.data

data class GuestRes(
    val token: String? = null,
    val walletPaise: Long? = 0,
    val planExpiry: String? = null,
    val returning: Boolean? = false,
    val found: Boolean? = null,
    val name: String? = null,
    val birth: Birth? = null,
    val chats: List<Msg>? = null,
    val deviceLocked: Boolean? = false,
    val existingPhone: String? = null,
    val error: String? = null
)
