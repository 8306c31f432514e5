/*
 * Builds the app's entry flow from three screens linked by string routes on one NavController. The
 * splash plays an animated starfield and logo, then after a fixed delay goes to "main" or "login"
 * depending on vm.isOnboarded(). The login screen takes a 10-digit number, passes it to
 * vm.setPhone and then vm.recoverByPhone, and routes through routeAfterAuth only when the view
 * model's state holds no error. "Skip" and a new user's sign-in both reach the reward screen,
 * whose button leads on to "onboarding".
 */
package com.sysabex.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.sysabex.app.R
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.PrimaryButton
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.pink
import kotlinx.coroutines.delay
import kotlin.math.sin

// ── Splash ──
@Composable
fun SplashScreen(vm: GuruViewModel, nav: NavController) {
    // These flags start false so the first frame draws at zero; LaunchedEffect flips them to start
    // the entrance and text tweens.
    val entered = remember { mutableStateOf(false) }
    val textShown = remember { mutableStateOf(false) }
    // ent goes from 0 to 1 over 800 ms and scales both the star alpha and the logo size, so
    // everything grows in together.
    val ent = animateFloatAsState(if (entered.value) 1f else 0f, animationSpec = tween(800, easing = FastOutSlowInEasing), label = "ent")
    val txt = animateFloatAsState(if (textShown.value) 1f else 0f, animationSpec = tween(700), label = "txt")
    val t = rememberInfiniteTransition(label = "splash")
    // rot makes a full turn every 9 s, pulse swings 0.9 to 1.1 and back every 1.5 s, and twk runs
    // one sine period every 2.8 s.
    val rot = t.animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "ang")
    val pulse = t.animateFloat(0.9f, 1.1f, infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")
    val twk = t.animateFloat(0f, (2f * Math.PI).toFloat(), infiniteRepeatable(tween(2800, easing = LinearEasing)), label = "tw")
    val stars = remember {
        // Each star is a fixed pseudo-scatter: for i = 2, x = (146 % 100)/100 = 0.46, y = (262 %
        // 100)/100 = 0.62, phase 1.4, radius 1 + 2 % 3 = 3 px. Radii cycle 1, 2, 3, and remember
        // keeps the list stable across recompositions.
        List(46) { i -> Triple(((i * 73) % 100) / 100f, ((i * 131) % 100) / 100f, i * 0.7f) to (1f + (i % 3)) }
    }
    LaunchedEffect(Unit) {
        // The entrance starts at once, the text at 450 ms, and navigation fires about 2.4 s after
        // first composition.
        entered.value = true; delay(450); textShown.value = true; delay(1950)
        // Popping "splash" inclusively removes it from the back stack, so Back from the next
        // screen does not replay it.
        nav.navigate(if (vm.isOnboarded()) "main" else "login") { popUpTo("splash") { inclusive = true } }
    }
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1B1042), Color(0xFF3D2B8C)))),
        contentAlignment = Alignment.Center
    ) {
        // twinkling starfield
        Canvas(Modifier.fillMaxSize()) {
            stars.forEach { (s, rad) ->
                val (fx, fy, p) = s
                // The sine term lies in 0..1 and is mapped to 0.2..0.8, then multiplied by ent;
                // for example sin = 0 gives 0.5 × 0.6 + 0.2 = 0.5 at full entrance.
                val a = ((0.5f + 0.5f * sin(twk.value + p)) * 0.6f + 0.2f) * ent.value
                drawCircle(Color.White.copy(alpha = a.coerceIn(0f, 1f)), rad, Offset(fx * size.width, fy * size.height))
            }
            // The logo centre sits at 42% of the height, above the text column, which is pushed
            // 130 dp down from the centre.
            val c = Offset(size.width / 2f, size.height * 0.42f)
            // On a canvas whose shorter side is 1080 px, with full entrance and pulse 1.0, base =
            // 1080 × 0.17 = 183.6 px.
            val base = size.minDimension * 0.17f * ent.value * pulse.value
            // During the first frames ent is near 0, so the logo is skipped until it is larger
            // than 1 px.
            if (base > 1f) {
                // The soft halo fades from translucent white to transparent over 2.4 × base.
                drawCircle(Brush.radialGradient(listOf(Color(0x66FFFFFF), Color.White.copy(alpha = 0f)), center = c, radius = base * 2.4f), base * 2.4f, c)
                val gold = Brush.linearGradient(listOf(Color(0xFFFFE08A), Color(0xFFF4B740), Color(0xFF7A5CFF)))
                withTransform({ rotate(rot.value, c) }) { drawPath(starPath(c, base, base * 0.16f), gold) }
                // The inner star is 62% as large and turned a further 45°, so its points fall
                // between the outer star's points.
                withTransform({ rotate(rot.value + 45f, c) }) { drawPath(starPath(c, base * 0.62f, base * 0.12f), gold) }
                drawCircle(Color(0xFFFFF6D6), base * 0.3f, c)
            }
        }
        Column(
            Modifier.offset(y = 130.dp).graphicsLayer { alpha = txt.value; translationY = (1f - txt.value) * 40f },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Astro Nova AI", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The underline grows from 0 to 120 dp wide in step with the text fade.
            Box(Modifier.height(3.dp).width((txt.value * 120).dp).clip(RoundedCornerShape(2.dp)).background(Brush.horizontalGradient(listOf(Color(0xFFF4B740), Color(0xFF7A5CFF)))))
            Spacer(Modifier.height(8.dp))
            Text("Your cosmic guide", color = Color(0xFFC9BEF5), fontSize = 13.sp)
        }
    }
}

/**
 * Traces a four-pointed star: the tips lie o from c along the axes, and the inner corners lie at
 * (±i, ±i), so a smaller i gives thinner points.
 */
private fun starPath(c: Offset, o: Float, i: Float): Path = Path().apply {
    moveTo(c.x, c.y - o)
    lineTo(c.x + i, c.y - i); lineTo(c.x + o, c.y); lineTo(c.x + i, c.y + i); lineTo(c.x, c.y + o)
    lineTo(c.x - i, c.y + i); lineTo(c.x - o, c.y); lineTo(c.x - i, c.y - i); close()
}

// ── Login & Recovery (mobile) ──
@Composable
fun LoginScreen(vm: GuruViewModel, nav: NavController) {
    // st is read only to show the view model's error message under the button.
    val st by vm.state.collectAsState()
    // busy stays true from the tap until recoverByPhone calls back, which keeps the button from
    // being pressed twice.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize().background(cream).statusBarsPadding().imePadding(), contentAlignment = Alignment.TopStart) {
        // Skip goes to the reward screen without storing a phone number or calling the view model.
        TextButton({ nav.navigate("reward") }, Modifier.align(Alignment.TopEnd).padding(8.dp)) { Text("Skip") }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(Color(0xFF2A1466)), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(R.drawable.nova_mark), contentDescription = null, modifier = Modifier.size(50.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text("Astro Nova AI", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Sign in to start your free chat 🎉", color = pink, fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))

            Text("Enter your mobile number 👇", color = muted, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, line, RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("+91", color = ink, fontSize = 16.sp) }
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { v -> if (v.length <= 10) phone.value = v.filter { it.isDigit() } },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Enter 10-digit mobile number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                if (busy.value) "Please wait…" else "Continue with phone",
                enabled = !busy.value && phone.value.length == 10,
                onClick = {
                    busy.value = true; err.value = null
                    vm.setPhone(phone.value)
                    // A locked device reports its error in state and stays here to show it.
                    vm.recoverByPhone(phone.value) { returning -> busy.value = false; if (vm.state.value.error == null) routeAfterAuth(nav, returning) }
                }
            )
            (err.value ?: st.error)?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = pink, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "By continuing you agree to our Terms & Privacy Policy",
                color = muted, fontSize = 10.sp, textAlign = TextAlign.Center
            )
        }
    }
}

// ── Rewards ──
@Composable
fun RewardScreen(nav: NavController) {
    Column(
        Modifier.fillMaxSize().background(cream).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🎁", fontSize = 64.sp)
        Spacer(Modifier.height(16.dp))
        Text("Congratulations!", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Free Chat unlocked 🎉", color = pink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Ask our AI astrologers anything — your first chat is on us.",
            color = muted, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        // The reward screen stays on the back stack beneath onboarding.
        PrimaryButton("Continue", onClick = { nav.navigate("onboarding") })
    }
}

/**
 * Returning users go straight to main with the whole back stack cleared (splash has already left
 * it). Others go to reward and keep the login screen behind it.
 */
private fun routeAfterAuth(nav: NavController, returning: Boolean) {
    if (returning) nav.navigate("main") { popUpTo(0) }
    else nav.navigate("reward")
}
