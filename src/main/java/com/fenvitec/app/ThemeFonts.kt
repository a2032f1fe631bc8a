/*
 * Resolves a theme manifest's font key to one of the bundled font families, using Cairo when the
 * key is unknown.
 */
package com.fenvitec.app

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** Map a manifest font key to a bundled FontFamily; unknown keys fall back to brand Cairo. */
object ThemeFonts {
    /**
     * Built on first access; keys are matched exactly, so "Amiri" is not found while "amiri" is.
     */
    private val faces: Map<String, FontFamily> by lazy {
        mapOf(
            "cairo" to Cairo,
            "arefruqaa" to FontFamily(Font(R.font.aref_ruqaa)),
            "rakkas" to FontFamily(Font(R.font.rakkas)),
            "amiri" to FontFamily(Font(R.font.amiri)),
            "atabay" to FontFamily(Font(R.font.atabay)),
            "fredoka" to FontFamily(Font(R.font.fredoka)),
            "baloo2" to FontFamily(Font(R.font.baloo2)),
            "playfair" to FontFamily(Font(R.font.playfair)),
            "pacifico" to FontFamily(Font(R.font.pacifico)),
            "creepster" to FontFamily(Font(R.font.creepster)),
        )
    }

    /**
     * getValue throws for a missing key, and runCatching turns that into Cairo.
     */
    fun title(key: String): FontFamily = runCatching { faces.getValue(key) }.getOrDefault(Cairo)
    /**
     * Returns false for an unknown key, and also if building faces throws.
     */
    fun isAvailable(key: String): Boolean = runCatching { faces.containsKey(key) }.getOrDefault(false)
}
