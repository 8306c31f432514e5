/*
 * Supplies small Compose visual effects: a click modifier that shrinks its element while pressed,
 * a three-dot pulsing indicator, and a static star-pattern backdrop. bounceClick feeds one
 * interaction source to both the press-state reader and the click handler, so the scale follows
 * the same press that fires onClick. TypingDots drives every dot from a single infinite transition
 * and offsets each with a start delay. StarfieldBackground computes each star from its row and
 * column, so the pattern is the same on every draw at a given size.
 */
package com.sysabex.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** Micro-interaction: shrinks the component slightly while pressed. */
fun Modifier.bounceClick(onClick: () -> Unit): Modifier = composed {
    // Remembered so the same source survives recomposition; the clickable below must get this
    // exact instance or pressed would never turn true.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Eases to 0.96 while held and back to 1 on release, each over 120 ms.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(120),
        label = "bounce"
    )
    // graphicsLayer scales only the drawn output, so the element's layout size stays the same and
    // nearby content does not shift.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = interaction,
            indication = LocalIndication.current,
            onClick = onClick,
        )
}

/** Little typing indicator with three pulsing dots. */
@Composable
fun TypingDots(color: Color) {
    val transition = rememberInfiniteTransition(label = "typing")
    Row(verticalAlignment = Alignment.Top) {
        // Dot i starts after i * 160 ms (0, 160, 320), so the alpha pulses, 0.25 up to 1 and back,
        // run as a wave from left to right.
        repeat(3) { i ->
            val phase by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(500, delayMillis = i * 160),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "dot$i"
            )
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = phase))
            )
        }
    }
}

// ───────────────────────── Starfield background ─────────────────────────

/**
 * Starry backdrop: a flat base color and a deterministic grid of faint star
 * dots, a few of them with a small cross sparkle. Pure Canvas drawing with no
 * animation state.
 */
@Composable
fun StarfieldBackground(
    modifier: Modifier = Modifier,
    bgColor: Color = Color(0xFFF3F1FB),
    accentColor: Color = Color(0xFF4B2FA8),
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        drawRect(bgColor)

        // Deterministic star field.
        val starBase = accentColor.copy(alpha = 0.05f)
        val spacing = 58f
        var row = 0
        var y = 24f
        // Both loops run one spacing past the edge so stars near the bottom and right still cover
        // partly visible cells.
        while (y < h + spacing) {
            // Odd rows shift by 29 px, half of 58, giving a staggered grid.
            val rowStagger = if (row % 2 == 0) 0f else spacing / 2f
            var x = 26f + rowStagger
            var col = 0
            while (x < w + spacing) {
                // Int products wrap on overflow, and masking keeps s in 0..255; for row 1, col 0
                // this gives 93, so radius 1.4 and no sparkle.
                val s = ((row * 73856093) xor (col * 19349663)).and(0xFF)
                // s % 3 picks a radius of 1.4, 2.4 or 3.4 px.
                drawCircle(starBase, radius = 1.4f + (s % 3), center = Offset(x, y))

                // A few stars get a subtle cross-shaped sparkle.
                if (s % 11 == 0) {
                    val arm = 3.5f
                    drawLine(starBase, Offset(x - arm, y), Offset(x + arm, y), 1f)
                    drawLine(starBase, Offset(x, y - arm), Offset(x, y + arm), 1f)
                }
                x += spacing
                col++
            }
            y += spacing
            row++
        }
    }
}
