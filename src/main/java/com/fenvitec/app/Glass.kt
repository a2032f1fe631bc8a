package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The tayf glass look as reusable helpers: the background glow, the pill header bar and the
// translucent panel. The glow, the panel and the title size depend on the active Season: under
// any active Season they fall back to plain/solid rendering.

val glassOn: Boolean get() = Season.id == null   // glass styling only on the base theme

/**
 * Both getters read Season.id on every access, so a Season change shows at the next read without a
 * restart.
 */
val headerTitleSp: TextUnit get() = if (glassOn) 19.sp else 34.sp   // glassy pill title vs. season's bigger title

/** The rounded glass pill behind a screen header. */
fun Modifier.glassHeaderPill(outerH: Dp = 16.dp): Modifier =
    this.fillMaxWidth().padding(start = outerH, top = 14.dp, end = outerH, bottom = 10.dp)
        .heightIn(min = 54.dp)
        .clip(RoundedCornerShape(50))
        .background(Brush.verticalGradient(listOf(Color(0x24FFFFFF), Color(0x0FFFFFFF))))
        .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(50))
        .padding(start = 18.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)

/** Three soft radial glows filling the given bounds; drawn only on the base theme. */
@Composable
fun DefaultGlow(modifier: Modifier = Modifier) {
    // Under a Season this returns before the Box, so nothing is laid out or drawn.
    if (!glassOn) return
    Box(modifier.fillMaxSize().drawBehind {
        // Bounds are read at draw time, so the glows rescale with every size change.
        val w = size.width; val h = size.height
        // Glow positions and radii are fractions of the bounds. On 400×800 bounds this one centres
        // at (120, 16) with radius 380 and fades to transparent at that radius.
        drawRect(Brush.radialGradient(listOf(Color(0x663D4BD6), Color.Transparent), Offset(w * .30f, h * .02f), w * .95f))
        drawRect(Brush.radialGradient(listOf(Color(0x559B3FD8), Color.Transparent), Offset(w * .05f, h * .88f), w * .95f))
        // This third glow is dimmer and tighter, with a radius of 0.70·w instead of 0.95·w.
        drawRect(Brush.radialGradient(listOf(Color(0x333D4BD6), Color.Transparent), Offset(w * .95f, h * .55f), w * .70f))
    })
}

/** A translucent glass panel: a faint vertical gradient with a thin light border. */
fun Modifier.glassSurface(shape: Shape): Modifier =
    if (glassOn) this.background(Brush.verticalGradient(listOf(Color(0x1FFFFFFF), Color(0x0DFFFFFF))), shape)
        .border(1.dp, Color(0x2EFFFFFF), shape)
    else  // under a Season the surface is a solid themed panel instead of translucent glass
        this.background(TayfColors.panel, shape).border(1.dp, TayfColors.line, shape)

/** Blue → violet horizontal accent gradient. */
val glassAccent get() = Brush.horizontalGradient(listOf(Color(0xFF6F7BFF), Color(0xFF8F6BFF)))
