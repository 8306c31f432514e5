/*
 * Renders the account menu as one scrolling column built from the view model's current state. It
 * shows a gradient header with an avatar letter, name, phone and a wallet or plan status, then a
 * recharge banner, a birth-details card, grouped menu rows and a logout row. Taps navigate by
 * route strings on the NavController ("wallet", "edit", "login"). The private helpers share one
 * white rounded-card style. formatDob turns a dash-separated date into the readable form the
 * details card shows.
 */
package com.sysabex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.sysabex.app.data.GuruState
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.bounceClick
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.gold
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.pink
import com.sysabex.app.ui.theme.saffron
import com.sysabex.app.ui.theme.saffronDark
import com.sysabex.app.ui.theme.sand

@Composable
fun MenuScreen(vm: GuruViewModel, nav: NavController) {
    // collectAsState subscribes to vm.state, so each new GuruState recomposes the screen. `s` is
    // the snapshot that every section below reads, including DetailsCard.
    val s by vm.state.collectAsState()
    // planActive is a plain call made on each recomposition. Its result decides whether the header
    // shows plan wording or the wallet balance.
    val access = vm.planActive()
    Column(
        Modifier
            .fillMaxSize()
            .background(cream)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // chunky gradient header band
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(saffronDark, saffron, pink)))
                .padding(16.dp)
        ) {
            // clip comes before clickable so the ripple stays circular. The padding comes after
            // clickable, so the 2dp border also counts as touch area. Tapping pops the back stack.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "back",
                tint = Color.White,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { nav.popBackStack() }
                    .padding(2.dp)
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    Alignment.Center
                ) {
                    // The avatar letter is the name's first character in upper case, or "A" when
                    // the name is empty, e.g. "ravi" shows "R".
                    Text(
                        s.name.firstOrNull()?.uppercase() ?: "A",
                        color = saffron,
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        s.name.ifBlank { "Astro Nova user" },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                    // The stored phone is shown after a "+91 " prefix. A blank phone switches the
                    // line to "Guest account".
                    Text(
                        if (s.phone.isNotBlank()) "+91 ${s.phone}" else "Guest account",
                        color = Color(0xFFEDE7FF),
                        fontSize = 12.sp
                    )
                }
            }

            // wallet balance + add money
            Spacer(Modifier.height(14.dp))
            // The translucent white background (0x33 alpha) lets the header gradient show through
            // the wallet strip.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x33FFFFFF))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.AccountBalanceWallet, null, Modifier.size(22.dp), tint = gold)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (access) "Unlimited plan" else "Wallet balance",
                        color = Color(0xFFEDE7FF),
                        fontSize = 10.sp
                    )
                    Text(
                        when {
                            // The order of the when branches matters. A comp plan is tested first
                            // so it shows the infinity label rather than a day count. Any other
                            // active plan shows planDaysLeft. Only without a plan does it fall
                            // through to the balance, which converts paise to rupees by dividing
                            // by 100.
                            access && vm.isComp() -> "Active ♾️"
                            access -> "${vm.planDaysLeft()} days left"
                            else -> "₹${s.walletPaise / 100}"
                        },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                }
                // bounceClick is applied before padding, so the whole padded pill reacts. Add
                // money, the banner below and the "Recharge & transactions" row all lead to the
                // same "wallet" route.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(gold)
                        .bounceClick { nav.navigate("wallet") }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                ) { Text("Add money", color = Color(0xFF1B1042), fontWeight = FontWeight.Bold, fontSize = 12.sp) }
            }
        }

        // double money banner
        Spacer(Modifier.height(14.dp))
        // Both lines of banner text switch on s.firstRecharge. The offer wording appears only
        // while that flag is true, and otherwise the banner becomes a generic recharge prompt.
        Row(
            Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.horizontalGradient(listOf(saffron, pink)))
                .bounceClick { nav.navigate("wallet") }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.WorkspacePremium, null, tint = gold, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (s.firstRecharge) "Double Money 🎁" else "Wallet recharge",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
                Text(
                    if (s.firstRecharge) "First recharge — pay ₹49, get ₹98"
                    else "Keep chatting with astrologers",
                    color = Color(0xFFEDE7FF),
                    fontSize = 11.sp
                )
            }
            Icon(Icons.Filled.ChevronRight, null, tint = Color.White, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.height(16.dp))

        // DetailsCard gets the same state snapshot. Its edit action navigates to "edit" and leaves
        // any state changes to that screen.
        DetailsCard(s, onEdit = { nav.navigate("edit") })

        Section("Explore")
        MenuCard {
            MenuRow(Icons.Filled.AutoAwesome, "Tarot & Gita shloka") {}
            MenuRow(Icons.Filled.CardGiftcard, "Offers") {}
            MenuRow(Icons.Filled.Apps, "More services") {}
        }

        Section("Account")
        MenuCard {
            MenuRow(Icons.Filled.AccountBalanceWallet, "Recharge & transactions") { nav.navigate("wallet") }
            // comingSoon = true disables the row's click and swaps its chevron for a "Soon" badge,
            // so the empty lambda never runs.
            MenuRow(Icons.Filled.CardGiftcard, "Refer & Earn", comingSoon = true) {}
            MenuRow(Icons.Filled.SupportAgent, "Help & Support") {}
            MenuRow(Icons.Filled.Shield, "Privacy & terms") {}
        }

        Spacer(Modifier.height(14.dp))
        // The logout row uses a plain clickable, not bounceClick, and is tinted red to set it
        // apart from the menu cards.
        Row(
            Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .clickable {
                    // State is cleared through vm.logout before navigating, so the login screen
                    // never sees the old account's data.
                    vm.logout()
                    // popUpTo(0) pops every destination off the back stack before login is shown,
                    // so back from login cannot return to this menu.
                    nav.navigate("login") { popUpTo(0) }
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Logout, null, tint = Color(0xFFE5484D), modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text("Logout", color = Color(0xFFE5484D), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Astro Nova AI · v1.0  ·  🔒 Private & secure",
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            color = muted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Muted heading placed above each MenuCard group. The top padding separates it from the card
 * before it.
 */
@Composable
private fun Section(t: String) = Text(
    t,
    Modifier.padding(start = 18.dp, top = 18.dp, bottom = 6.dp),
    color = muted,
    fontWeight = FontWeight.SemiBold,
    fontSize = 12.sp
)

/**
 * clip comes before background so the white fill takes the 16dp rounded corners. Rows inside stack
 * with no dividers.
 */
@Composable
private fun MenuCard(content: @Composable () -> Unit) = Column(
    Modifier
        .padding(horizontal = 14.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(Color.White)
) { content() }

/**
 * comingSoon both disables the click and changes the trailing element. Callers pass onClick as a
 * trailing lambda after the optional flag.
 */
@Composable
private fun MenuRow(icon: ImageVector, text: String, comingSoon: Boolean = false, onClick: () -> Unit) {
    // clickable comes before padding so the full padded row, not just the text, is the touch
    // target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = !comingSoon) { onClick() }
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(sand),
            Alignment.Center
        ) { Icon(icon, null, Modifier.size(19.dp), tint = saffronDark) }
        Spacer(Modifier.width(12.dp))
        Text(text, Modifier.weight(1f), color = ink, fontSize = 14.sp)
        // The badge and the chevron are mutually exclusive, chosen by the same flag that disables
        // the click.
        if (comingSoon) Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(sand)
                .padding(horizontal = 8.dp, vertical = 3.dp)
        ) { Text("Soon", color = muted, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        else Icon(Icons.Filled.ChevronRight, null, tint = muted, modifier = Modifier.size(20.dp))
    }
}

/**
 * Shows five birth-related fields from GuruState, with a header row that has an Edit action.
 * Missing values are handled per field below.
 */
@Composable
private fun DetailsCard(s: GuruState, onEdit: () -> Unit) {
    Column(
        Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Your birth details",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                color = ink
            )
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onEdit() }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Edit, null, Modifier.size(15.dp), tint = saffron)
                Spacer(Modifier.width(4.dp))
                Text("Edit", color = saffron, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        DetailRow("Name", s.name)
        DetailRow("Gender", s.gender)
        // A null from formatDob, for a missing or blank date, reaches DetailRow and shows as a
        // dash.
        DetailRow("Date of birth", formatDob(s.birth?.date))
        // A missing or blank time shows "Not provided" instead of the dash that other empty fields
        // get.
        DetailRow("Time of birth", s.birth?.time?.takeIf { it.isNotBlank() } ?: "Not provided")
        // place is passed as is, so a null birth or a blank place falls back to DetailRow's dash.
        DetailRow("Place of birth", s.birth?.place)
    }
}

/**
 * Labels sit in a fixed 118dp column so all values line up. Top alignment keeps the label on the
 * first line when a long value wraps.
 */
@Composable
private fun DetailRow(label: String, value: String?) = Row(
    Modifier
        .fillMaxWidth()
        .padding(vertical = 5.dp),
    verticalAlignment = Alignment.Top
) {
    Text(label, Modifier.width(118.dp), color = muted, fontSize = 13.sp)
    // Both null and blank values render as an em dash.
    Text(
        value?.takeIf { it.isNotBlank() } ?: "—",
        Modifier.weight(1f),
        color = ink,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp
    )
}

/** "1999-05-17" -> "17 May 1999" */
internal fun formatDob(d: String?): String? {
    // Null or blank input returns null so the caller can show its own placeholder.
    if (d.isNullOrBlank()) return null
    val p = d.split("-")
    // Input that does not split into exactly three parts is returned unchanged, e.g. "17/05/1999"
    // stays as typed.
    if (p.size != 3) return d
    val m = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // A non-numeric month also returns the raw input untouched.
    val mi = p[1].toIntOrNull() ?: return d
    // Leading zeros are trimmed from the day, and the month index is one-based. For example,
    // "2001-03-07" gives mi = 3, m[2] = "Mar", and the result "7 Mar 2001". A month outside 1–12,
    // such as "13", falls back to its raw text through getOrElse.
    return "${p[2].trimStart('0')} ${m.getOrElse(mi - 1) { p[1] }} ${p[0]}"
}
