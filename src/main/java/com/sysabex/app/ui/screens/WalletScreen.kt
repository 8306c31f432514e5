/*
 * Renders a wallet recharge screen in Jetpack Compose. WalletScreen draws a header whose back
 * arrow pops the navigation stack and hosts WalletContent in the remaining height. WalletContent
 * collects the view model's state flow and keeps the chosen pack amount in remembered local state.
 * Tapping a PackTile writes that amount, and each recomposition derives validity, GST, total and
 * wallet credit from it. The Pay button passes the pre-GST rupee amount to
 * PaymentLauncher.rechargeWallet, while Perk and PriceRow only lay out text.
 */
package com.sysabex.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.sysabex.app.PaymentLauncher
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.bounceClick
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.green
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.pink
import com.sysabex.app.ui.theme.sand
import com.sysabex.app.ui.theme.saffron

/** Recharge amount in rupees, before GST. */
private data class Pack(
    val pay: Int,
    val badge: String? = null, // "POPULAR" | "SUPER SAVER" | "CRAZY DEAL" | null
)

/**
 * The order here is the grid order, read row by row in groups of three; a seventh pack would start
 * a third row where a lone tile, weighted 1f, spans the full width.
 */
private val PACKS = listOf(
    Pack(pay = 49),
    Pack(pay = 149),
    Pack(pay = 299, badge = "POPULAR"),
    Pack(pay = 499),
    Pack(pay = 999, badge = "SUPER SAVER"),
    Pack(pay = 2999, badge = "CRAZY DEAL"),
)

/**
 * Added on top of the pack amount rather than taken out of it, for example 299 * 18 / 100.0 =
 * 53.82 GST and a 352.82 total; the GST row label writes the percentage as literal text, so it
 * does not follow this constant.
 */
private const val GST_PERCENT = 18
/**
 * An amount below this hides the price breakdown and disables Pay; since the amount is only ever
 * set from a pack price and every pack is at least 49, this stays satisfied while the list keeps
 * that floor.
 */
private const val MIN_RECHARGE = 49

/**
 * Wallet top-up screen:
 *  - gradient balance hero ("Wallet balance" / "Unlimited plan") + first-recharge-double ribbon
 *  - 3×2 recharge pack grid with POPULAR / SUPER SAVER / CRAZY DEAL ribbons (selection defaults to 299)
 *  - GST breakdown + green Pay button
 *  - first-recharge-gets-DOUBLE credit computed client-side
 * On Pay: hands off to [PaymentLauncher.rechargeWallet].
 */
@Composable
fun WalletScreen(
    vm: GuruViewModel,
    nav: NavController,
    pay: PaymentLauncher,
) {
    // statusBarsPadding on the outer column keeps the white header below the system status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cream)
            .statusBarsPadding()
    ) {
        // Header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The arrow itself is the click target, and tapping it pops the navigation back stack.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back",
                tint = ink,
                modifier = Modifier.clickable { nav.popBackStack() },
            )
            Spacer(Modifier.width(12.dp))
            Text("Recharge", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = ink)
        }

        // weight(1f) gives this box all height left under the header, and navigationBarsPadding
        // keeps the scrolling content, including the Pay button, clear of the navigation bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .navigationBarsPadding()
        ) {
            WalletContent(vm = vm, pay = pay)
        }
    }
}

/**
 * Takes no NavController, so nothing in the content navigates; its only outward actions are the
 * tracking call and the payment hand-off.
 */
@Composable
fun WalletContent(vm: GuruViewModel, pay: PaymentLauncher) {
    // Delegated collectAsState makes every emission of vm.state recompose this body, which is how
    // walletPaise and firstRecharge changes reach the hero, tiles and totals.
    val state by vm.state.collectAsState()
    // Keyed on Unit, so the view event fires once each time this content enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { vm.track("app_recharge_view") }

    // Held in rupees; plain remember survives recomposition but not activity recreation, so after
    // a rotation the selection returns to 299, the POPULAR pack.
    var amount by remember { mutableIntStateOf(299) }
    // Called directly during composition, so the plan branch is re-evaluated only when something
    // else triggers a recomposition.
    val planActive = vm.planActive()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
    ) {
        Spacer(Modifier.height(12.dp))

        // Balance hero (saffron → pink).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.horizontalGradient(listOf(saffron, pink)))
                .padding(16.dp)
        ) {
            Column {
                Text(
                    if (planActive) "Unlimited plan" else "Wallet balance",
                    fontSize = 12.sp,
                    color = Color(0xFFEDE7FF),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = when {
                        // Order matters: the isComp case is checked before the days-left case, and
                        // the wallet branch divides paise by 100 with integer division, so 12345
                        // paise shows as ₹123.
                        planActive && vm.isComp() -> "Active ♾️"
                        planActive -> "${vm.planDaysLeft()} days left"
                        else -> "₹${state.walletPaise / 100}"
                    },
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Spacer(Modifier.height(6.dp))
                // The ribbon appears only while the state marks the next recharge as the first
                // one.
                if (state.firstRecharge) Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        "🎁 First recharge — get DOUBLE money",
                        fontSize = 11.sp,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Trust perks row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            Perk(icon = "🔒", label = "100% secure")
            Perk(icon = "⚡", label = "Instant credit")
            Perk(icon = "💬", label = "Any astrologer")
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "QUICK ADD",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = ink,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))

        // 3×2 pack grid.
        PACKS.chunked(3).forEach { rowPacks ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A tile is selected when its price equals the current amount, so two packs with
                // the same price would both highlight.
                rowPacks.forEach { pack ->
                    PackTile(
                        modifier = Modifier.weight(1f),
                        pack = pack,
                        firstRecharge = state.firstRecharge,
                        selected = amount == pack.pay,
                        onClick = { amount = pack.pay },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(4.dp))
        if (state.firstRecharge) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(green.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text("🎁", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Your first recharge is DOUBLED — applied automatically!",
                    fontSize = 12.sp,
                    color = green,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // GST breakdown.
        val a = amount.coerceAtLeast(0)
        val valid = a >= MIN_RECHARGE
        // Doubling is computed only for display; the payment call below receives the undoubled
        // amount, for example 299 in and ₹598 shown as credit.
        val credit = if (state.firstRecharge) a * 2 else a
        // Floating-point division keeps the paise part of the GST, which integer division would
        // drop.
        val gst = a * GST_PERCENT / 100.0
        val total = a + gst

        if (valid) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(sand)
                    .padding(12.dp),
            ) {
                PriceRow(label = "Recharge amount", value = "₹$a")
                // String.format with no explicit locale uses the device default, so the decimal
                // separator can differ by locale.
                PriceRow(label = "GST (18%)", value = "₹%.2f".format(gst))
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(line)
                )
                Spacer(Modifier.height(6.dp))
                PriceRow(label = "You pay", value = "₹%.2f".format(total), bold = true)
                PriceRow(
                    label = if (state.firstRecharge) "Wallet credit (2x 🎁)" else "Wallet credit",
                    value = "₹$credit",
                    bold = true, color = green,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // Pay button (green).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .shadow(if (valid) 3.dp else 0.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(if (valid) green else line)
                .clickable(enabled = valid) {
                    // Passes the pre-GST rupee amount, not the GST-inclusive total or the doubled
                    // credit.
                    pay.rechargeWallet(a)
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (valid) "Pay ₹%.2f → get ₹%d".format(total, credit) else "Select an amount",
                fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White,
            )
        }

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Stacks an emoji above a small muted caption for the trust row.
 */
@Composable
private fun Perk(icon: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 18.sp)
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 11.sp, color = muted)
    }
}

/**
 * Draws one price tile; the caller owns selection and passes an onClick that updates its amount.
 */
@Composable
private fun PackTile(
    modifier: Modifier,
    pack: Pack,
    firstRecharge: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Animates the border between saffron and the line colour whenever selection flips, instead of
    // snapping.
    val animatedBorder = animateColorAsState(
        if (selected) saffron else line, label = "tileBorder"
    )
    // The outer box exists so the +100% chip can be overlaid on the tile's top-right corner.
    Box(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(if (selected) 4.dp else 1.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.5.dp, animatedBorder.value, RoundedCornerShape(12.dp))
                .bounceClick(onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The strip keeps its 20dp height even without a badge, so prices line up across tiles
            // whether or not they carry a ribbon.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .background(if (pack.badge != null) green else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                if (pack.badge != null) {
                    Text(
                        pack.badge,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "₹${pack.pay}",
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                color = ink,
            )
            Spacer(Modifier.height(10.dp))
            // The extra shown equals the pack price because a first recharge is doubled.
            if (firstRecharge) Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE8F6EC))
                    .padding(vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Get ₹${pack.pay} extra",
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    color = green,
                )
            }
        }
        // +100% chip top-right of tile, while the first recharge is doubled.
        if (firstRecharge) Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(saffron)
                .padding(horizontal = 5.dp, vertical = 1.dp)
        ) {
            // Declared after the tile column, so the chip draws on top of the badge strip.
            Text(
                "+100%", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = Color.White,
            )
        }
    }
}

/**
 * The label's weight(1f) pushes the value to the right edge; bold restyles both texts, and color
 * applies only to the value.
 */
@Composable
private fun PriceRow(label: String, value: String, bold: Boolean = false, color: Color = ink) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label,
            fontSize = 13.sp,
            color = if (bold) ink else muted,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            fontSize = 13.sp,
            color = color,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
