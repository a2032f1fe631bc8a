package com.fenvitec.app

import androidx.compose.ui.graphics.Color

/**
 * Resolved theme values: colors, corner radius and font keys, plus the theme's
 * identity, launcher alias and optional asset paths.
 */
data class ThemeTokens(
    // --- colors ------------------------------------------------------------
    val bg: Color,
    val panel: Color,
    val line: Color,
    val muted: Color,
    val accent: Color,
    val text: Color,
    val bubbleMe: Color,
    val bubbleThem: Color,
    val headerTint: Color,
    val composer: Color,
    val navSelected: Color,
    val navDiscover: Color,
    val navChat: Color,
    val navAccount: Color,
    // --- shape and fonts ---------------------------------------------------
    val radiusDp: Int,
    val fontKey: String,
    val titleFontKey: String,
    // --- identity and assets -----------------------------------------------
    val id: String,
    val nameEN: String,
    val nameAR: String,
    /** Launcher alias name for this theme. */
    val launcherAlias: String,
    /** Path to the theme's doodle image, or null if it has none. */
    val doodlePath: String? = null,
    /** Path to the theme's icon, or null if it has none. */
    val iconPath: String? = null,
) {
    /**
     * DEFAULT uses id "default", the same id ThemeStore falls back to when none is stored. Colors
     * are ARGB with alpha 0xFF, so all are fully opaque. bubbleThem and headerTint reuse panel,
     * and navSelected reuses accent. It has no doodle or icon path, so the nullable asset fields
     * keep their null defaults.
     */
    companion object {
        /** The built-in default theme. */
        val DEFAULT = ThemeTokens(
            bg = Color(0xFF07070F),
            panel = Color(0xFF121325),
            line = Color(0xFF23233A),
            muted = Color(0xFFA9AABC),
            accent = Color(0xFF7C9DFE),
            text = Color(0xFFF5F5FA),
            bubbleMe = Color(0xFF2B3E6E),
            bubbleThem = Color(0xFF121325),
            headerTint = Color(0xFF121325),
            composer = Color(0xFFFFFFFF),
            navSelected = Color(0xFF7C9DFE),
            navDiscover = Color(0xFF7C9DFE),
            navChat = Color(0xFF3DDBC4),
            navAccount = Color(0xFFFFB547),
            radiusDp = 18,
            fontKey = "tajawal",
            titleFontKey = "cairo",
            id = "default",
            nameEN = "Default",
            nameAR = "الافتراضي",
            launcherAlias = "default",
        )
    }
}
