/*
 * Renders a chat with one persona: a header with a billing meter, a message list over a starfield,
 * a recharge card and a text composer. All data comes from the view model's state flow, read here
 * through collectAsState. The screen starts the chat for the persona id and ticks the meter once a
 * second while it is shown. Sends, dismissals, recharges and navigation go back to the view model,
 * the payment launcher or the NavController. Bubble draws one message, and fmtTime formats a
 * second count for the meter.
 */
package com.sysabex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.sysabex.app.PaymentLauncher
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.Personas
import com.sysabex.app.ui.PersonaAvatar
import com.sysabex.app.ui.StarfieldBackground
import com.sysabex.app.ui.bounceClick
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.green
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.saffron
import com.sysabex.app.ui.theme.sand
import kotlinx.coroutines.delay

@Composable
fun ChatScreen(vm: GuruViewModel, nav: NavController, personaId: String, pay: PaymentLauncher) {
    val p = Personas.byId(personaId)
    // Keyed on personaId, so startChat runs once when the screen enters and again only if the id
    // changes, not on every recomposition.
    LaunchedEffect(personaId) { vm.startChat(personaId) }

    val st by vm.state.collectAsState()
    // With no entry for this persona the list is empty, so only the spacers and the persona header
    // are drawn.
    val messages = st.messagesByPersona[personaId] ?: emptyList()
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Scroll target counts the top spacer, header, messages and the typing bubble (if any).
    val bias = 2 + if (st.sending) 1 else 0
    // For example, with 3 messages while sending, bias is 3 and total is 6, so the scroll goes to
    // index 5, the typing bubble. Without sending, total is 5 and the scroll goes to index 4, the
    // last message. The trailing spacer item is not counted.
    val total = messages.size + bias
    // Re-runs only when the message count or the sending flag changes, so a change to an existing
    // message's text does not scroll. The bias makes total at least 2, so the guard always passes.
    LaunchedEffect(messages.size, st.sending) {
        if (total > 0) listState.animateScrollToItem((total - 1).coerceAtLeast(0))
    }

    // Meter tick: once a second while this chat is open.
    LaunchedEffect(personaId) {
        // The loop ends only when the effect is cancelled, which happens when the screen leaves
        // composition or personaId changes. delay is cancellable, so no tick runs after that.
        while (true) {
            delay(1000)
            vm.tickMeter()
        }
    }

    // An active plan wins over free time, and unused free time wins over the wallet. The wallet
    // figure uses integer division into whole rupees, so 4950 paise shows "₹49". 125 free seconds
    // show "⏱ Free 2:05".
    val meter = when {
        vm.planActive() -> if (vm.isComp()) "Unlimited" else "Unlimited ${vm.planDaysLeft()}d"
        !st.freeUsed -> "⏱ Free ${fmtTime(st.freeSecondsLeft)}"
        else -> "₹${st.walletPaise / 100}"
    }

    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding()) {
        // Header
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "back",
                tint = ink,
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { nav.popBackStack() }.padding(4.dp),
            )
            Spacer(Modifier.width(6.dp))
            PersonaAvatar(p, 38)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(p.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("● online · ₹${p.rate}/min", color = green, fontSize = 10.sp)
            }
            Box(
                Modifier.clip(RoundedCornerShape(14.dp)).background(sand).padding(horizontal = 12.dp, vertical = 5.dp),
            ) {
                Text(meter, color = saffron, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Starfield behind the messages
        Box(Modifier.weight(1f).fillMaxWidth()) {
            StarfieldBackground(Modifier.matchParentSize())
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The top spacer is index 0 and the persona header is index 1. The bias of 2 in
                // the scroll target relies on exactly these two items coming before the messages.
                item { Spacer(Modifier.height(10.dp)) }
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PersonaAvatar(p, 60, glow = true)
                        Spacer(Modifier.height(8.dp))
                        Text(p.name, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center)
                        Text(
                            p.tagline.uppercase() + " · " + p.specialties.split(", ").joinToString(" • "),
                            color = muted, fontSize = 11.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
                // Keys are list positions, so each message's key stays stable only while new
                // messages are appended at the end.
                items(messages.size, key = { it }) { i ->
                    val m = messages[i]
                    // Only role "user" is drawn as the user's own bubble. Any other role is drawn
                    // as the persona's reply.
                    Bubble(text = m.text, mine = m.role == "user")
                }
                // The typing bubble is shown only while a send is in flight. Its shape matches
                // Bubble's non-user shape, so it looks like an incoming reply.
                if (st.sending) item {
                    val transition = rememberInfiniteTransition(label = "typing")
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp,
                            bottomStart = 4.dp, bottomEnd = 16.dp)
                        Row(
                            Modifier.shadow(1.dp, shape).clip(shape).background(Color.White)
                                .padding(horizontal = 14.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each dot fades between alpha 0.25 and 1 over 450 ms and then
                            // reverses. The start delay grows by 150 ms per index (0, 150 and 300
                            // ms), so the dots pulse in sequence. Spacers go only between dots,
                            // not after the third.
                            repeat(3) { i ->
                                val alpha by transition.animateFloat(
                                    initialValue = 0.25f, targetValue = 1f,
                                    animationSpec = infiniteRepeatable(
                                        animation = tween(450, delayMillis = i * 150),
                                        repeatMode = RepeatMode.Reverse,
                                    ), label = "dot$i",
                                )
                                Box(
                                    Modifier.width(7.dp).height(7.dp).clip(RoundedCornerShape(4.dp))
                                        .background(saffron.copy(alpha = alpha)),
                                )
                                if (i < 2) Spacer(Modifier.width(5.dp))
                            }
                        }
                    }
                }
                // This trailing spacer is not included in total, so auto-scroll stops at the item
                // above it.
                item { Spacer(Modifier.height(2.dp)) }
            }
        }

        // Recharge card (free time up)
        AnimatedVisibility(
            visible = st.needRecharge,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            // The card slides up from the bottom and fades in when needRecharge becomes true. It
            // reverses the same way when the flag clears.
            Column(Modifier.fillMaxWidth().background(sand).padding(14.dp)) {
                Text("Your free chat is over 🙏", color = ink, fontWeight = FontWeight.SemiBold)
                Text("Continue with ${p.name} — recharge to keep going.", color = muted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Always requests a fixed recharge of 49 through the payment launcher. The
                    // doubled amount appears only in the label, which depends on firstRecharge.
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(green)
                            .bounceClick { pay.rechargeWallet(49) }
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (st.firstRecharge) "Add ₹49 → get ₹98 🎁" else "Add ₹49",
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // Opens the "wallet" route for other recharge choices, leaving this chat on
                    // the back stack.
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(saffron)
                            .bounceClick { nav.navigate("wallet") }
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("More options", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Shown only while firstRecharge is true, matching the doubled label on the first
                // button.
                if (st.firstRecharge) {
                    Text("🎁 First recharge is doubled — automatically", color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
                // Delegates hiding to the view model, since the card's visibility follows
                // st.needRecharge rather than local state.
                Text(
                    "Dismiss",
                    modifier = Modifier.padding(top = 8.dp).clickable { vm.dismissRecharge() },
                    color = muted, fontSize = 12.sp,
                )
            }
        }

        // Composer
        Row(
            Modifier.fillMaxWidth().background(Color.White)
                .imePadding().navigationBarsPadding().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The keyboard Send action uses the same guard as the send button. Blank input and
                // sends while a reply is pending are ignored. Input is cleared right after
                // vm.send, so the same text is not sent twice.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("Ask your guru…", color = muted) },
                    shape = RoundedCornerShape(22.dp),
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (input.isNotBlank() && !st.sending) { vm.send(input); input = "" } }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(if (input.isBlank() || st.sending) line else saffron)
                    .bounceClick {
                        if (input.isNotBlank() && !st.sending) {
                            vm.send(input); input = ""
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, "send",
                    tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
    }
}

@Composable
internal fun Bubble(text: String, mine: Boolean) {
    // User messages align to the end and persona messages to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The small 4 dp corner sits on the speaker's side: bottom-right for the user and
        // bottom-left for the persona.
        val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp,
            bottomStart = if (mine) 16.dp else 4.dp, bottomEnd = if (mine) 4.dp else 16.dp)
        // The width cap of 300 dp makes long text wrap instead of stretching across the row.
        Box(
            Modifier.widthIn(max = 300.dp)
                .shadow(1.dp, shape)
                .clip(shape)
                .background(if (mine) saffron else Color.White)
                .padding(horizontal = 14.dp, vertical = 11.dp),
        ) {
            // The text colour follows the background so it stays readable: white on saffron for
            // the user, ink on white for the persona.
            Text(text, color = if (mine) Color.White else ink, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * Minutes are not padded and seconds always have two digits. 125 gives "2:05", 59 gives "0:59" and
 * 3600 gives "60:00".
 */
internal fun fmtTime(s: Int): String = "%d:%02d".format(s / 60, s % 60)
