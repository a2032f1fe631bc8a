/*
 * Keeps a fixed table of mascot styles and one Compose state for the chosen style, which starts at
 * DEFAULT. load reads the saved number from the tayf_ui preferences at start-up, and select stores
 * a new choice there. Both resolve numbers through byNumber, which falls back to DEFAULT for any
 * number not in the table. current reads the state's value, so a composable that calls it
 * recomposes when the choice changes.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** All 12 mascot styles (Tayfo × background), and the currently-selected one —
 *  be it the default or the user's saved pick. */
object MascotStyles {
    private const val PREF = "tayf_ui"
    private const val KEY = "mascot_style"
    /**
     * DEFAULT must match a number in all, because the fallbacks use first, which throws
     * NoSuchElementException when nothing matches.
     */
    const val DEFAULT = 2

    /**
     * Numbers run 1 to 12, one entry each, and the number is what gets stored, so reordering the
     * list keeps saved picks but renumbering changes them.
     */
    val all = listOf(
        MascotStyle(1,  "Glow purple-pink, navy",      "توهج بنفسجي وردي",    R.drawable.mascot_style_01, R.drawable.tayfo_body_01, Color(0xFF080C1F)),
        MascotStyle(2,  "Iris holo, navy",             "قزحية على كحلي",      R.drawable.mascot_style_02, R.drawable.tayfo_body_02, Color(0xFF080C1F)),
        MascotStyle(3,  "Glow on light lavender",      "توهج على لافندر فاتح", R.drawable.mascot_style_03, R.drawable.tayfo_body_03, Color(0xFFE5DEFF)),
        MascotStyle(4,  "Iris on white-lilac",         "قزحية على أبيض ليلكي", R.drawable.mascot_style_04, R.drawable.tayfo_body_04, Color(0xFFF6F5FC)),
        MascotStyle(5,  "Glow mint-lime, green",       "توهج نعناعي على أخضر", R.drawable.mascot_style_05, R.drawable.tayfo_body_05, Color(0xFF041916)),
        MascotStyle(6,  "Glow peach, cream",           "توهج خوخي على كريمي",  R.drawable.mascot_style_06, R.drawable.tayfo_body_06, Color(0xFFFFEACC)),
        MascotStyle(7,  "Iris on vivid violet",        "قزحية على بنفسجي",     R.drawable.mascot_style_07, R.drawable.tayfo_body_07, Color(0xFF3A12B0)),
        MascotStyle(8,  "Flat pink, black",            "وردي سادة على أسود",   R.drawable.mascot_style_08, R.drawable.tayfo_body_08, Color(0xFF0A0A10)),
        MascotStyle(9,  "Iris on volt lime",           "قزحية على أخضر ليموني", R.drawable.mascot_style_09, R.drawable.tayfo_body_09, Color(0xFF83EF0D)),
        MascotStyle(10, "Glow cyan-blue, purple",      "توهج سماوي على بنفسجي", R.drawable.mascot_style_10, R.drawable.tayfo_body_10, Color(0xFF1E0A4A)),
        MascotStyle(11, "Glass outline, dark",         "زجاجي على غامق",       R.drawable.mascot_style_11, R.drawable.tayfo_body_11, Color(0xFF090719)),
        MascotStyle(12, "Iris sunset, plum-black",    "قزحية غروب على برقوقي", R.drawable.mascot_style_12, R.drawable.tayfo_body_12, Color(0xFF1B0612)),
    )

    /**
     * Set to the default so current() has a value even before load runs.
     */
    private val state = mutableStateOf(all.first { it.number == DEFAULT })
    fun current(): MascotStyle = state.value

    /**
     * Example: byNumber(5) returns the fifth entry, while byNumber(0) or byNumber(13) returns
     * style 2, the default.
     */
    fun byNumber(n: Int) = all.firstOrNull { it.number == n } ?: all.first { it.number == DEFAULT }

    /** Pick a style and persist it locally. */
    fun select(ctx: Context, n: Int) {
        // Persists s.number rather than n, so an invalid number is stored as the default.
        val s = byNumber(n); state.value = s
        // The state is set before the asynchronous apply, so the UI updates before the write
        // finishes.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY, s.number).apply()
    }

    /** Restore the user's saved pick, else the default. Called at start. */
    fun load(ctx: Context) {
        // A missing key gives DEFAULT; a stored number outside 1..12 maps to the default through
        // byNumber but stays in preferences until select overwrites it.
        val n = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY, DEFAULT)
        state.value = byNumber(n)
    }
}
