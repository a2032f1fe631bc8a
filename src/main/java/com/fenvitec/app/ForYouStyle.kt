package com.fenvitec.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colours and brushes for the "For You" feed. When [themed] is on and a season is
 * active they follow the season's accent (with a separate palette for light seasons);
 * otherwise the feed uses plain translucent white.
 */
object ForYouStyle {

    @Volatile
    var themed: Boolean = true

    @Volatile
    var ownerOverride: Boolean? = null

    @Volatile
    var actingOverride: Boolean = false

    @Volatile
    var composeOverride: Boolean = false

    /** True while the seasonal look applies. */
    private val on: Boolean get() = themed && Season.id != null
    /**
     * A null palette counts as not light.
     */
    private val light: Boolean get() = Season.pal(Season.id)?.light == true
    private val accent: Color get() = TayfColors.tokens.accent

    /**
     * Dark seasons reuse the unthemed gradient; only a light season switches to the near-opaque
     * white fill.
     */
    val cardFill: Brush get() = when {
        !on -> Brush.verticalGradient(listOf(Color(0x2EFFFFFF), Color(0x14FFFFFF)))
        light -> Brush.verticalGradient(listOf(Color(0xEBFFFFFF), Color(0xB8FFFFFF)))
        else -> Brush.verticalGradient(listOf(Color(0x2EFFFFFF), Color(0x14FFFFFF)))
    }
    val cardEdge: Color get() = if (on) accent.copy(alpha = if (light) 0.55f else 0.6f) else Color(0x33FFFFFF)
    val pillFill: Color get() = if (on && light) accent.copy(alpha = 0.1f) else Color(0x14FFFFFF)
    val pillEdge: Color get() = if (on) accent.copy(alpha = if (light) 0.4f else 0.45f) else Color(0x2EFFFFFF)
    /**
     * Rows are filled except while a light season is active.
     */
    val filledRows: Boolean get() = !on || !light
    /**
     * A light season gets a flat brush made from pillFill; otherwise a translucent white gradient.
     */
    val pillBrush: Brush get() = if (on && light) {
        Brush.verticalGradient(listOf(pillFill, pillFill))
    } else {
        Brush.verticalGradient(listOf(Color(0x24FFFFFF), Color(0x0FFFFFFF)))
    }
}
