/*
 * Builds the app's main shell: a four-tab bottom navigation bar, a top bar with a greeting and a
 * wallet chip, and a content area that crossfades to the selected tab. The selected tab is one
 * saveable integer. Both the bottom bar items and the wallet chip write it, and MainScaffoldTabs
 * turns it into screen content. The home tab pairs an auto-advancing banner pager with persona
 * cards that navigate to chat routes. The history tab reads conversations from the same
 * GuruViewModel state flow and can clear them after a confirmation dialog, and relTime formats
 * each conversation's timestamp.
 */
package com.sysabex.app.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.sysabex.app.PaymentLauncher
import com.sysabex.app.data.Content
import com.sysabex.app.data.Convo
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.Persona
import com.sysabex.app.data.Personas
import com.sysabex.app.ui.PersonaAvatar
import com.sysabex.app.ui.Routes
import com.sysabex.app.ui.bounceClick
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.gold
import com.sysabex.app.ui.theme.green
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.saffron
import com.sysabex.app.ui.theme.sand

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fill colour of the small check badge that every PersonaListCard draws beside the persona name.
 */
private val Verified = Color(0xFF2F9BE0)

/**
 * Owns the selected-tab index and the collected view-model state, so both the top bar and the tab
 * content recompose from one place.
 */
@Composable
fun MainScaffold(vm: GuruViewModel, nav: NavController, pay: PaymentLauncher) {
    // rememberSaveable keeps the chosen tab across configuration changes. Index 0 is Home, so that
    // is where the app starts.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Collecting the state here makes this lambda recompose on every state change. That re-runs
    // walletText, which is how the wallet chip picks up new balances.
    val state by vm.state.collectAsState()
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                val items = listOf(
                    "Home" to Icons.Filled.Home,
                    "Match" to Icons.Filled.Favorite,
                    "History" to Icons.Filled.History,
                    "Wallet" to Icons.Filled.AccountBalanceWallet,
                )
                // The list index is the tab id, so reordering these entries also changes which
                // screen MainScaffoldTabs shows.
                items.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i, onClick = { tab = i },
                        icon = { Icon(icon, contentDescription = label) },
                        label = { Text(label, fontSize = 9.sp, maxLines = 1) },
                    )
                }
            }
        },
        containerColor = cream,
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The wallet chip jumps straight to index 3, which is the Wallet entry in the bottom
            // bar list. Moving that entry would send the chip to a different tab.
            TopBar(
                userName = state.name,
                walletLabel = walletText(vm),
                onWallet = { tab = 3 },
                onMenu = { nav.navigate("menu") },
            )
            // weight(1f) gives the tab content all the height left under the top bar, inside the
            // scaffold's bottom-bar padding.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Crossfade keys on the tab index and fades the outgoing and incoming tab content
                // over 280 ms. MainScaffoldTabs is built with nav, vm and pay and then invoked
                // with that index.
                Crossfade(tab, animationSpec = tween(280), label = "tab") { t ->
                    MainScaffoldTabs(nav, vm, pay)(t)
                }
            }
        }
    }
}

/**
 * With an active plan the chip shows "Unlimited" when isComp() is true, or else the days left,
 * such as "12d". Without a plan it shows the wallet balance divided from paise into rupees, so an
 * integer balance of 12345 paise displays as ₹123.
 */
private fun walletText(vm: GuruViewModel): String =
    if (vm.planActive()) {
        if (vm.isComp()) "Unlimited" else "${vm.planDaysLeft()}d"
    } else "₹${vm.state.value.walletPaise / 100}"

/**
 * Stateless header. The caller supplies the name, the precomputed wallet label and both click
 * handlers.
 */
@Composable
private fun TopBar(userName: String, walletLabel: String, onWallet: () -> Unit, onMenu: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Clipping to a circle before clickable keeps the ripple round. The 2 dp padding after
        // clickable enlarges the touch area around the icon.
        Icon(Icons.Filled.Menu, "menu", tint = ink, modifier = Modifier.clip(CircleShape).clickable(onClick = onMenu).padding(2.dp))
        Spacer(Modifier.width(12.dp))
        // An empty or whitespace-only name falls back to "there", so the greeting never reads with
        // a gap. weight(1f) pushes the wallet chip to the far right.
        Text("Hello, ${userName.ifBlank { "there" }} \uD83D\uDE4F", color = ink,
            fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The whole pill is clickable, and its rounded clip comes before the background and ripple
        // so both follow the 16 dp corners.
        Row(
            Modifier.clip(RoundedCornerShape(16.dp)).background(sand).clickable(onClick = onWallet)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.AccountBalanceWallet, "wallet", tint = saffron, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(5.dp))
            Text(walletLabel, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
    }
}

// --- HOME TAB: banners + AI gurus ---------------------

@Composable
internal fun HomeTab(nav: NavController) {
    // One lazy list holds the banner, the section heading and the persona cards, so all three
    // scroll together.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
    ) {
        // Auto-scrolling banners
        item { AutoBanner() }

        // AI Spiritual Gurus
        item {
            Text(
                "AI Spiritual Gurus",
                color = ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        // Keys use persona ids, so ids in Personas.all must be unique, since the lazy list rejects
        // duplicate keys. Tapping Chat navigates to the chat route for that id.
        items(Personas.all, key = { it.id }) { p ->
            PersonaListCard(
                p = p,
                onChat = { nav.navigate(Routes.chat(p.id)) }
            )
        }
    }
}


// Auto-scrolling promotional banners
@Composable
private fun AutoBanner() {
    // Banner count drives both the pager's page count and the dot indicator row below it.
    val data = Content.banners
    val pager = rememberPagerState(pageCount = { data.size })
    // The scroll runs outside the effect: its own start flips isScrollInProgress, which restarts
    // the effect and would otherwise cancel it.
    val scope = rememberCoroutineScope()
    // Keying on currentPage and isScrollInProgress restarts the timer whenever the page changes or
    // a drag starts or ends. While the user is swiping, the effect does nothing.
    LaunchedEffect(pager.currentPage, pager.isScrollInProgress) {
        if (!pager.isScrollInProgress) {
            delay(3500)
            // The modulo wraps the last page back to the first. With four banners on page 3, (3 +
            // 1) % 4 = 0, so the pager animates back to page 0.
            scope.launch { pager.animateScrollToPage((pager.currentPage + 1) % data.size) }
        }
    }
    Column {
        // contentPadding of 12 dp with 8 dp page spacing lets a sliver of each neighbouring banner
        // show beside the current one.
        HorizontalPager(
            pager, modifier = Modifier.fillMaxWidth().height(92.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            pageSpacing = 8.dp
        ) { p ->
            val b = data[p]
            // Each banner paints a left-to-right gradient between its two colour values c1 and c2,
            // clipped to 16 dp corners.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
                .background(Brush.horizontalGradient(listOf(Color(b.c1), Color(b.c2))))
                .padding(16.dp)) {
                Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(b.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(b.subtitle, color = Color(0xFFC9BEF5), fontSize = 11.sp)
                    }
                    Icon(Icons.Filled.Star, null, tint = gold, modifier = Modifier.size(20.dp))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // One dot per banner. The current page's dot is drawn at 8 dp in saffron, and the others
        // at 6 dp in the line colour, so the indicator follows swipes and auto-advance.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            data.indices.forEach { i ->
                Box(Modifier.padding(horizontal = 3.dp).size(if (pager.currentPage == i) 8.dp else 6.dp)
                    .clip(CircleShape)
                    .background(if (pager.currentPage == i) saffron else line))
            }
        }
    }
}
@Composable
fun PersonaListCard(p: Persona, onChat: () -> Unit) {
    // Modifier order matters here. The bottom padding comes first, so the gap sits outside the
    // card. The shadow and clip share the 18 dp shape. The final 16 dp padding is the card's inner
    // spacing.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .shadow(1.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Left side - Photo
            PersonaAvatar(p, size = 60)

            Spacer(Modifier.width(14.dp))

            // Middle section - Text info
            Column(Modifier.weight(1f)) {

                // Name Row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the leftover width and ellipsizes, so a long name never
                    // pushes the check badge out of the row.
                    Text(
                        p.name,
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(5.dp))
                    // The badge is drawn for every persona regardless of its data: a 16 dp circle
                    // with an 11 dp white check.
                    Box(
                        Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(Verified),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Check,
                            null,
                            tint = Color.White,
                            modifier = Modifier.size(11.dp)
                        )
                    }
                }

                Spacer(Modifier.height(7.dp))

                // Rating + Orders
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Star,
                        null,
                        tint = gold,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(p.rating, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    // Three leading spaces separate the orders text from the rating. It ellipsizes
                    // because it shares the row with the star and rating.
                    Text(
                        "   ${p.orders}",
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(3.dp))
                Text("${p.experience} experience", color = muted, fontSize = 12.sp)
            }

            Spacer(Modifier.width(12.dp))

            // Right side - Chat + Price
            Column(horizontalAlignment = Alignment.CenterHorizontally) {

                // Chat button with icon
                Row(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(green)
                        .bounceClick(onChat)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Chat,
                        null,
                        tint = Color.White,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Chat", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }

                Spacer(Modifier.height(6.dp))

                // Price - Strike + Current
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The struck-through strike price sits before the per-minute rate, so both
                    // read as rupee amounts on one line.
                    Text(
                        "₹${p.strike}",
                        color = muted,
                        fontSize = 10.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        "₹${p.rate}/min",
                        color = ink,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}


/**
 * Renders either an empty placeholder or the conversation list, plus an optional clear-all
 * confirmation dialog.
 */
@Composable
internal fun HistoryTab(vm: GuruViewModel, nav: NavController) {
    val state by vm.state.collectAsState()
    // The visible list is rederived from the collected state on each recomposition. Clearing
    // history through the view model therefore swaps this screen to the empty placeholder once the
    // new state arrives.
    val list = vm.historyOf(state)
    // Plain remember, not rememberSaveable, so an open dialog closes if the composable is
    // recreated.
    var confirmClear by remember { mutableStateOf(false) }
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.History, null, tint = muted, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(8.dp))
                Text("No past chats yet", color = ink, fontWeight = FontWeight.SemiBold)
                Text("Your conversations will appear here", color = muted, fontSize = 12.sp)
            }
        }
        // The early return skips the list and the dialog block entirely, so the dialog can only
        // appear while there is history.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Chat history", color = ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Row(Modifier.clip(RoundedCornerShape(10.dp)).clickable { confirmClear = true }.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Delete, null, tint = muted, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(4.dp))
                Text("Clear all", color = muted, fontSize = 12.sp)
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
            // Each row is keyed by conversation id and opens that conversation's route when
            // tapped.
            items(list, key = { it.id }) { c ->
                HistoryRow(c, onOpen = {
                    nav.navigate(Routes.convo(c.id))
                })
            }
        }
    }
    // Clear deletes all history through the view model and then closes the dialog. Cancel and
    // outside taps only close it.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        confirmButton = { TextButton(onClick = { vm.clearAllHistory(); confirmClear = false }) { Text("Clear") } },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
        title = { Text("Clear all chat history?") },
        text = { Text("This removes all your past chats on this device.") },
    )
}

@Composable
private fun HistoryRow(c: Convo, onOpen: () -> Unit) {
    // The persona is looked up from the conversation's personaId to get the avatar and the name.
    val p = Personas.byId(c.personaId)
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
            .clickable(onClick = onOpen).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonaAvatar(p, 44, online = false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.name, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Preview of the newest message. A conversation with no messages shows an empty line
            // instead of failing.
            Text(c.messages.lastOrNull()?.text.orEmpty(), color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // Right-aligned relative age of the conversation, from relTime.
        Text(relTime(c.at), color = muted, fontSize = 11.sp)
    }
}

/**
 * Formats an epoch-millisecond timestamp as a coarse age, using the largest unit that fits.
 */
internal fun relTime(t: Long): String {
    // Zero or negative timestamps are treated as unset and produce an empty label.
    if (t <= 0) return ""
    // A timestamp in the future gives a negative difference, which falls into the "now" branch
    // below.
    val d = System.currentTimeMillis() - t
    val min = 60 * 1000L; val hr = 60 * min; val day = 24 * hr
    return when {
        d < min -> "now"
        // Integer division floors each unit. A 150,000 ms difference gives "2m ago", 90 minutes
        // gives "1h ago", and 47 hours gives "1d ago".
        d < hr -> "${d / min}m ago"
        d < day -> "${d / hr}h ago"
        else -> "${d / day}d ago"
    }
}
