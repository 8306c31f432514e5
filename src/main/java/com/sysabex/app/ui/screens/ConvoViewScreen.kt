/*
 * Shows one stored conversation as a read-only transcript. It finds the conversation by id in the
 * history that the view model derives from its current state. That state is collected as Compose
 * state, so the screen recomposes on every change and switches to an unavailable notice if the id
 * stops matching. A header with back navigation and the persona sits above either that notice or a
 * scrolling message list with a footer saying the chat cannot continue.
 */
package com.sysabex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.Personas
import com.sysabex.app.ui.ConvoMessageItem
import com.sysabex.app.ui.PersonaAvatar
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.sand

@Composable
fun ConvoViewScreen(vm: GuruViewModel, nav: NavController, convoId: String) {
    // Collecting here reruns every lookup below on each state emission, so a removed chat flips
    // the screen to the unavailable branch without any navigation.
    val state by vm.state.collectAsState()
    val history = vm.historyOf(state)
    // This is null when no history entry has this id; the header still renders in that case.
    val convo = history.firstOrNull { it.id == convoId }
    // A missing chat passes a null id, and persona.name is read below without a null check, so
    // byId yields a non-null persona even then.
    val persona = Personas.byId(convo?.personaId)
    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Going back only pops the navigation stack and changes nothing in the view model.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = ink, modifier = Modifier.clickable { nav.popBackStack() })
            Spacer(Modifier.width(12.dp))
            PersonaAvatar(persona, 36)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(persona.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Past chat · read only", color = muted, fontSize = 11.sp)
            }
        }
        if (convo == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("This chat is no longer available", color = muted, fontSize = 13.sp)
            }
        } else {
            // weight(1f) gives the list all the height left between the header and the footer, so
            // the footer stays at the bottom while the messages scroll.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each item receives the whole conversation plus an index and reads its own
                // message, so zero messages give an empty list.
                items(convo.messages.size) { i -> ConvoMessageItem(convo, i) }
            }
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(sand).padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text("🔒 Past chat — pick an astrologer to start a new one", color = muted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(0.dp))
            // This draws a 1 dp rule in the line colour under the footer.
            Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        }
    }
}
