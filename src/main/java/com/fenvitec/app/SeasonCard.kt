/*
 * Maps a season id to a fixed CardLook built only from literal values: a corner shape, the same
 * radii as a float list, a list of float-to-colour pairs, several colours and a second shape, with
 * null for any id it does not know. Each branch passes its four radii twice, once through
 * roundedCorners and once as plain floats in the same order, so changing one means changing both.
 */
package com.fenvitec.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// Seasonal card looks, keyed by season id.
object SeasonCard {
    /**
     * Omitted corners copy the first, so roundedCorners(28f) gives 28dp on all four corners.
     * Compose reads the four values as top-start, top-end, bottom-end and bottom-start, so (36f,
     * 36f, 36f, 14f) leaves only the bottom-start corner at 14dp.
     */
    private fun roundedCorners(a: Float, b: Float = a, c: Float = a, d: Float = a): RoundedCornerShape =
        RoundedCornerShape(Dp(a), Dp(b), Dp(c), Dp(d))

    /**
     * Ids are compared exactly, so a null id, a differently cased id or any unlisted id falls
     * through to null and callers must handle a missing look.
     */
    fun look(id: String?): CardLook? = when (id) {
        "ramadan" -> CardLook(
            roundedCorners(28f),
            listOf(28f, 28f, 28f, 28f),
            emptyList(),
            Color(0xFFF1ECFF),
            Color(0x8C140A3C),
            Color(0xFFE3B24F),
            Color(0x99E3B24F),
            roundedCorners(50f),
        )
        "fitr" -> CardLook(
            roundedCorners(36f, 36f, 36f, 14f),
            listOf(36f, 36f, 36f, 14f),
            listOf(5f to Color(0xFFF6B8C8), 3f to Color.White),
            Color(0xFF3B1F2B),
            Color(0xF2FFFFFF),
            Color(0xFF3B1F2B),
            Color(0xFFF6B8C8),
            roundedCorners(50f),
            false,
            glow = true,
        )
        "adha" -> CardLook(
            roundedCorners(20f),
            listOf(20f, 20f, 20f, 20f),
            listOf(5f to Color(0xFFE3CE8E), 3f to Color.White),
            Color(0xFF1F2A37),
            Color(0xF0FFFFFF),
            Color(0xFF1F2A37),
            Color(0xFFE3CE8E),
            roundedCorners(50f),
            false,
            glow = true,
        )
        "xmas" -> CardLook(
            roundedCorners(24f),
            listOf(24f, 24f, 24f, 24f),
            listOf(7f to Color(0xFF1F7A45), 5f to Color(0xE6FFFFFF), 2f to Color(0xFFD62F3A)),
            Color.White,
            Color(0xFFD62F3A),
            Color.White,
            null,
            roundedCorners(50f),
        )
        "valentine" -> CardLook(
            roundedCorners(30f),
            listOf(30f, 30f, 30f, 30f),
            listOf(7f to Color(0xFFE8508A), 5f to Color(0xE63A0F2A), 2f to Color(0xFFFF8FB5)),
            Color.White,
            null,
            null,
            null,
            null,
        )
        "halloween" -> CardLook(
            roundedCorners(22f),
            listOf(22f, 22f, 22f, 22f),
            listOf(
                14f to Color(0x10FF7A1A),
                9f to Color(0x18FF7A1A),
                5f to Color(0x22FF7A1A),
                1f to Color(0xB3FF7A1A),
            ),
            Color(0xFFFF2A3D),
            Color(0xFFFF7A1A),
            Color(0xFF1A0820),
            null,
            roundedCorners(50f),
            false,
            Color(0x94040008),
        )
        else -> null
    }
}
