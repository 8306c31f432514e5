package com.sysabex.app.ui

import androidx.compose.runtime.Composable
import com.sysabex.app.data.Convo
import com.sysabex.app.ui.screens.Bubble

/** Message [i] of a past chat, drawn as the chat screen draws it. */
@Composable
fun ConvoMessageItem(convo: Convo, i: Int) {
    val m = convo.messages[i]
    Bubble(text = m.text, mine = m.role == "user")
}
