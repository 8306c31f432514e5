/*
 * Groups a conversation's id, persona id, message list and Long at value.
 */
package com.sysabex.app.data

data class Convo(
    val id: String,
    val personaId: String,
    val messages: List<Msg>,
    val at: Long,
)
