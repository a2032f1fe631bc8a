package com.fenvitec.app

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontFamily

/**
 * Which bundled seasonal palette (if any) is active. Null => the standard
 * palette.
 *
 * [cur] is a Compose MutableState, so composed readers recolour as soon as
 * [set] is called.
 */
object Season {

    /**
     * This order sets the priority in RemoteFlags.parseSeason and which cached ids are accepted.
     * Each id also needs an entry in P, or set clears the palette.
     */
    val ids = listOf("ramadan", "fitr", "adha", "xmas", "halloween", "valentine")

    /**
     * Palette as plain ARGB Longs (0xAARRGGBB). `radialTop` is optional and
     * defaults to null.
     */
    class Pal(
        val g: List<Long>,        // three gradient stops, top to bottom
        val accent: Long,
        val glassSolid: Long,
        val ink: Long,
        val sub: Long,
        val tile: Long,
        val glass: Long,
        val light: Boolean,       // light backdrop with dark ink
        val radius: Int,
        val titleEn: String?,
        val titleAr: String?,
        val radialTop: Long? = null,
    )

    private val P: Map<String, Pal> = mapOf(
        "ramadan" to Pal(
            g = listOf(0xFF16123A, 0xFF110E2E, 0xFF1E1745),
            accent = 0xFFE3B24F, glassSolid = 0xFF221A4A,
            ink = 0xFFF1ECFF, sub = 0xFFA9A3D0,
            tile = 0xFFE3B24F, glass = 0x80342A6E, light = false, radius = 6,
            titleEn = "serif", titleAr = null,
            radialTop = 0x38967AFFL,
        ),
        "fitr" to Pal(
            g = listOf(0xFFFFFFFF, 0xFFFFF8F3, 0xFFFFEEE5),
            accent = 0xFFB8335F, glassSolid = 0xFFFFFFFF,
            ink = 0xFF3B1F2B, sub = 0xFF7A5A66,
            tile = 0xFFF2A488,
            glass = 0xB8FFFFFF, light = true, radius = 22,
            titleEn = "fredoka", titleAr = "arefruqaa",
        ),
        "adha" to Pal(
            g = listOf(0xFFFFFFFF, 0xFFF6F8FB, 0xFFEAF0F6),
            accent = 0xFF8F6B14, glassSolid = 0xFFFFFFFF,
            ink = 0xFF1F2A37, sub = 0xFF5B6676,
            tile = 0xFFE8C766, glass = 0xB8FFFFFF, light = true, radius = 14,
            titleEn = "baloo2", titleAr = "arefruqaa",
        ),
        "xmas" to Pal(
            g = listOf(0xFF0F1D1C, 0xFF0A1514, 0xFF14292A),
            accent = 0xFFFF4B55, glassSolid = 0xFF142628,
            ink = 0xFFEAFBFA, sub = 0xFF8FB3B1,
            tile = 0xFFD62F3A, glass = 0x8018383A, light = false, radius = 18,
            titleEn = "playfair", titleAr = "amiri",
        ),
        "halloween" to Pal(
            g = listOf(0xFF0B0613, 0xFF12081F, 0xFF1D0B2E),
            accent = 0xFFFF7A1A, glassSolid = 0xFF1B0F2A,
            ink = 0xFFF4E9FF, sub = 0xFFB79BD1,
            tile = 0xFFFF7A1A, glass = 0x99281E3C, light = false, radius = 6,
            titleEn = "creepster", titleAr = "atabay",
        ),
        "valentine" to Pal(
            g = listOf(0xFF2A1020, 0xFF1D0A16, 0xFF3A1429),
            accent = 0xFFFF6FA5, glassSolid = 0xFF341626,
            ink = 0xFFFFE9F2, sub = 0xFFC79AAF,
            tile = 0xFFE8508A, glass = 0x8C541E3C, light = false, radius = 14,
            titleEn = "pacifico", titleAr = "arefruqaa",
        ),
    )

    // Compose snapshot state holding the active palette id.
    private var cur: String? by mutableStateOf(null)

    /** The active palette id, or null. */
    val id: String? get() = cur

    /**
     * The default argument reads snapshot state, so composed callers recompose when the palette
     * changes.
     */
    fun pal(id: String? = this.cur): Pal? = id?.let { P[it] }

    /** Activate a palette, or clear it with null / an unknown id. Clearing
     *  restores the DEFAULT theme tokens. */
    fun set(id: String?) {
        // An unknown id clears the palette the same way null does.
        cur = if (id != null && P.containsKey(id)) id else null
        // Reads the cur just assigned, so it is null exactly when the id was rejected.
        val p = pal()
        if (p == null) {
            TayfColors.set(ThemeTokens.DEFAULT)
            return
        }
        // Bake the palette into a copy of the default theme tokens.
        val mesh = Color(p.g[1])
        val rose = Color(p.accent)
        // cover lays black at 0x22 (about 13%) on light palettes, or white at 0x24 (about 14%) on
        // dark ones, over glassSolid. signalGain is the accent at 18% or 32% alpha over the middle
        // stop. componentRadius is at least 16, so ramadan's 6 becomes 16 while fitr keeps 22.
        val glass = Color(p.glassSolid)
        TayfColors.set(
            ThemeTokens.DEFAULT.copy(
                meshTop = mesh, meshMid = glass,
                cover = Color(if (p.light) 0x22000000 else 0x24FFFFFF).compositeOver(glass),
                singularSub = Color(p.sub), meshBot = rose, singularInk = Color(p.ink),
                signalGain = rose.copy(alpha = if (p.light) 0.18f else 0.32f).compositeOver(mesh),
                signalLose = glass, bgGradientStart = glass,
                orbTop = rose, coverActive = rose, jewelEnd = rose, jewelPerk = rose,
                componentRadius = maxOf(p.radius, 16),
                interp = p.titleEn ?: "cairo",
                flagId = id ?: "default",
            )
        )
    }

    /**
     * Handles `tayf://...?season=X` / `season=off` deep links via [set].
     * Returns true when consumed.
     */
    fun fromUri(data: String?): Boolean {
        if (data == null || !data.startsWith("tayf://")) return false
        // Host and path are not checked. A link without a season parameter is not consumed. Any
        // other value is consumed, and an unknown id clears the palette.
        val season = Uri.parse(data).getQueryParameter("season") ?: return false
        set(if (season == "off") null else season)
        // The deep-link season is neither cached nor applied to the launcher alias.
        return true
    }

    /**
     * The active palette's title face, or null when inactive. [ar] selects the
     * Arabic title face; "serif" maps to [FontFamily.Serif].
     */
    fun titleFace(ar: Boolean? = null): FontFamily? {
        val p = pal() ?: return null
        // ar == null selects the English face, the same as false.
        val name = if (ar == true) p.titleAr else p.titleEn
        return when (name) {
            // A missing face falls back to Serif only when the English face is "serif", so
            // ramadan's Arabic title uses Serif.
            null -> if (p.titleEn == "serif") FontFamily.Serif else null
            "serif" -> FontFamily.Serif
            else -> ThemeFonts.title(name)
        }
    }

    /** Vertical backdrop gradient from the palette's three stops. */
    fun gradient(p: Pal): Brush = Brush.verticalGradient(
        0f to Color(p.g[0]),
        0.55f to Color(p.g[1]),
        1f to Color(p.g[2]),
    )
}
