package com.fenvitec.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.acos

/**
 * A pill switch drawn on a Canvas. The white thumb slides along a 60x36 track whose colour
 * fades between the accent and a grey-blue. The thumb is an oval stretched by the spring's
 * live speed:
 *   stretch = clamp(|vel| * 0.35, 0, 0.55)
 *   rx = (stretch + 1) * thumbRadius ; ry = (1 - stretch * 0.25) * thumbRadius
 *   pillRadius = (0.24 * progress + 1) * thumbRadius
 *   arcAngle = acos(thumbRadius / pillRadius)
 * Past a small angle, a gap around the bottom of the oval is closed through a point below it.
 */
@Composable
fun TayfSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = TayfColors.tokens.accent,
) {
    // Position 0f = checked, 1f = unchecked
    val pos = remember { Animatable(if (checked) 0f else 1f) }
    LaunchedEffect(checked) {
        pos.animateTo(if (checked) 0f else 1f, spring(dampingRatio = 0.62f, stiffness = 330f))
    }
    val track = Color(0xFF4B4B63)
    Canvas(
        modifier = modifier
            .size(60.dp, 36.dp)
            .toggleable(value = checked, role = androidx.compose.ui.semantics.Role.Switch,
                onValueChange = onCheckedChange),
    ) {
        val w = size.width; val h = size.height
        // Clamped because a value below 0 would make pillR smaller than thumbR and acos return
        // NaN. It also keeps the track colour between its two ends.
        val t = pos.value.coerceIn(0f, 1f)
        // Track fades accent <-> gray
        drawRoundRect(
            color = lerp(color, track, t),
            topLeft = androidx.compose.ui.geometry.Offset.Zero,
            size = androidx.compose.ui.geometry.Size(w, h),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(h / 2f),
        )
        val thumbR = h * 0.36f            // resting circle radius (about 13px at h=36)
        val inset = h * 0.2f              // gap between the track edge and the thumb
        // Uses the raw position, so the spring's overshoot (damping 0.62) lets the thumb bounce
        // past its ends. At 60x36 px the centre runs from about 20.2 to 39.8.
        val cx = inset + thumbR + (w - 2 * (inset + thumbR)) * pos.value
        val cy = h / 2f - thumbR * 0.16f  // thumb centre is nudged up slightly

        val speed = abs(pos.velocity)
        // Stretch saturates once |velocity| reaches about 1.57 track lengths per second, giving rx
        // 1.55 and ry about 0.86 of thumbR.
        val stretch = (speed * 0.35f).coerceIn(0f, 0.55f)
        val pillR = thumbR * (1f + t * 0.24f)
        val rx = thumbR * (1f + stretch)
        val ry = thumbR * (1f - stretch * 0.25f)
        // pillR is never below thumbR, so the ratio is at most 1. At t=1 this is acos(1/1.24),
        // about 36°.
        val arcDeg = Math.toDegrees(acos((thumbR / pillR).toDouble())).toFloat()

        val path = Path()
        val oval = androidx.compose.ui.geometry.Rect(cx - rx, cy - ry, cx + rx, cy + ry)
        if (arcDeg < 0.5f) {
            path.addOval(oval)
        } else {
            // Sweep the oval leaving a gap of 2 * arcDeg centred on the bottom (90°), then
            // close the gap through a point below the oval.
            path.arcTo(oval, 90f + arcDeg, 360f - arcDeg * 2f, forceMoveTo = true)
            // The tip is scaled by ry/thumbR so it follows the squash. At rest with t=1 it sits
            // 1.24 thumbR below cy.
            path.lineTo(cx, cy + pillR * (ry / thumbR))
            path.close()
        }
        drawPath(path, Color.White)
    }
}
