/*
 * Reusable Compose pieces styled with the theme's saffron, green and line colours: two button
 * styles, a row of step dots and a round persona avatar. Callers pass in all state and click
 * handlers. The only state kept here is a remembered press tracker and a remembered drawable
 * lookup. The avatar layers a gradient circle, then either an image or an emoji, then an optional
 * green status badge.
 */
package com.sysabex.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysabex.app.data.Persona
import com.sysabex.app.ui.theme.green
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.saffron

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Remembered so the Button and the pressed-state collector share one source across
    // recompositions; a fresh instance each time would lose track of the press.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed, the scale eases over 120 ms from 1 to 0.97, a 3% shrink.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, tween(120), label = "primaryBtn")
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = saffron,
            contentColor = Color.White
        ),
        interactionSource = interaction,
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .fillMaxWidth()
            .height(52.dp)
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, green),
        modifier = modifier.height(44.dp)
    ) {
        Text(text, color = green, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun ProgressDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // For example, with count 4 and current 1, dots 0 and 1 are saffron and dot 1 is 26dp,
        // while dots 2 and 3 use the line colour. A negative current leaves every dot inactive; a
        // current of count or more fills them all but enlarges none.
        repeat(count) { i ->
            val active = i <= current
            val isCurrent = i == current
            Box(
                modifier = Modifier
                    .size(if (isCurrent) 26.dp else 18.dp)
                    .clip(CircleShape)
                    .background(if (active) saffron else line)
            )
            // Gaps go only between dots, so 4 dots get 3 spacers and no trailing space.
            if (i < count - 1) Spacer(Modifier.size(8.dp))
        }
    }
}

@Composable
fun PersonaAvatar(persona: Persona, size: Int = 48, online: Boolean = true, glow: Boolean = false) {
    // Use the drawable named by the persona; fall back to the emoji if there is none.
    val ctx = LocalContext.current
    // Keyed on the avatar name, so the by-name resource lookup reruns only when that name changes
    // rather than on every recomposition.
    val resId = remember(persona.avatar) {
        ctx.resources.getIdentifier(persona.avatar, "drawable", ctx.packageName)
    }
    Box(
        modifier = Modifier
            // glow sets a soft saffron halo around the circle.
            .then(if (glow) Modifier.shadow(12.dp, CircleShape, ambientColor = saffron, spotColor = saffron) else Modifier)
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(persona.gradStart), Color(persona.gradEnd)))),
        contentAlignment = Alignment.Center
    ) {
        // getIdentifier returns 0 when no drawable has that name.
        if (resId != 0) {
            Image(
                painter = painterResource(resId),
                contentDescription = persona.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .graphicsLayer { scaleX = persona.avatarScale; scaleY = persona.avatarScale }
            )
        } else {
            // The emoji size is half the avatar size, so the default 48 gives 24sp.
            Text(persona.emoji, fontSize = (size / 2).sp)
        }
        if (online) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .size((size / 6).dp.coerceAtLeast(8.dp))
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size((size / 9).dp.coerceAtLeast(6.dp))
                        .clip(CircleShape)
                        .background(green)
                )
            }
        }
    }
}
