package com.fenvitec.app

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontFamily
import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser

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
     * Each id also needs an entry in palettes, or set clears the palette.
     */
    val ids = listOf("ramadan", "fitr", "adha", "xmas", "halloween", "valentine")

    /**
     * Palette as plain ARGB Longs (0xAARRGGBB). `radialTop` is optional and
     * defaults to null.
     */
    class Pal(
        val stops: List<Long>,    // three gradient stops, top to bottom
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

    private val palettes: Map<String, Pal> = mapOf(
        "ramadan" to Pal(
            stops = listOf(0xFF16123A, 0xFF110E2E, 0xFF1E1745),
            accent = 0xFFE3B24F, glassSolid = 0xFF221A4A,
            ink = 0xFFF1ECFF, sub = 0xFFA9A3D0,
            tile = 0xFFE3B24F, glass = 0x80342A6E, light = false, radius = 6,
            titleEn = "serif", titleAr = null,
            radialTop = 0x38967AFFL,
        ),
        "fitr" to Pal(
            stops = listOf(0xFFFFFFFF, 0xFFFFF8F3, 0xFFFFEEE5),
            accent = 0xFFB8335F, glassSolid = 0xFFFFFFFF,
            ink = 0xFF3B1F2B, sub = 0xFF7A5A66,
            tile = 0xFFF2A488,
            glass = 0xB8FFFFFF, light = true, radius = 22,
            titleEn = "fredoka", titleAr = "arefruqaa",
        ),
        "adha" to Pal(
            stops = listOf(0xFFFFFFFF, 0xFFF6F8FB, 0xFFEAF0F6),
            accent = 0xFF8F6B14, glassSolid = 0xFFFFFFFF,
            ink = 0xFF1F2A37, sub = 0xFF5B6676,
            tile = 0xFFE8C766, glass = 0xB8FFFFFF, light = true, radius = 14,
            titleEn = "baloo2", titleAr = "arefruqaa",
        ),
        "xmas" to Pal(
            stops = listOf(0xFF0F1D1C, 0xFF0A1514, 0xFF14292A),
            accent = 0xFFFF4B55, glassSolid = 0xFF142628,
            ink = 0xFFEAFBFA, sub = 0xFF8FB3B1,
            tile = 0xFFD62F3A, glass = 0x8018383A, light = false, radius = 18,
            titleEn = "playfair", titleAr = "amiri",
        ),
        "halloween" to Pal(
            stops = listOf(0xFF0B0613, 0xFF12081F, 0xFF1D0B2E),
            accent = 0xFFFF7A1A, glassSolid = 0xFF1B0F2A,
            ink = 0xFFF4E9FF, sub = 0xFFB79BD1,
            tile = 0xFFFF7A1A, glass = 0x99281E3C, light = false, radius = 6,
            titleEn = "creepster", titleAr = "atabay",
        ),
        "valentine" to Pal(
            stops = listOf(0xFF2A1020, 0xFF1D0A16, 0xFF3A1429),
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
    fun pal(id: String? = this.cur): Pal? = id?.let { palettes[it] }

    /** Activate a palette, or clear it with null / an unknown id. Clearing
     *  restores the DEFAULT theme tokens. */
    fun set(id: String?) {
        // An unknown id clears the palette the same way null does.
        cur = if (id != null && palettes.containsKey(id)) id else null
        // Reads the cur just assigned, so it is null exactly when the id was rejected.
        val p = pal()
        if (p == null) {
            TayfColors.set(ThemeTokens.DEFAULT)
            return
        }
        // Bake the palette into a copy of the default theme tokens.
        val mesh = Color(p.stops[1])
        val accent = Color(p.accent)
        // line lays black at 0x22 (about 13%) on light palettes, or white at 0x24 (about 14%) on
        // dark ones, over glassSolid. bubbleMe is the accent at 18% or 32% alpha over the middle
        // stop. radiusDp is at least 16, so ramadan's 6 becomes 16 while fitr keeps 22.
        val glass = Color(p.glassSolid)
        TayfColors.set(
            ThemeTokens.DEFAULT.copy(
                bg = mesh, panel = glass,
                line = Color(if (p.light) 0x22000000 else 0x24FFFFFF).compositeOver(glass),
                muted = Color(p.sub), accent = accent, text = Color(p.ink),
                bubbleMe = accent.copy(alpha = if (p.light) 0.18f else 0.32f).compositeOver(mesh),
                bubbleThem = glass, headerTint = glass,
                navSelected = accent, navDiscover = accent, navChat = accent, navAccount = accent,
                radiusDp = maxOf(p.radius, 16),
                titleFontKey = p.titleEn ?: "cairo",
                id = id ?: "default",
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
        0f to Color(p.stops[0]),
        0.55f to Color(p.stops[1]),
        1f to Color(p.stops[2]),
    )
}

/** Helpers that carry the season theme into composables. */

// === Part cache ===
// Resolves a part (e.g. "<id>_card") from the raw resources in one place and keeps it in memory.
private val partCache = HashMap<String, SmilArt.Doc>()
/**
 * Entries are keyed by part name alone and never removed. The Context given with the first request
 * for a name is the one used to load it.
 */
private fun part(ctx: Context, name: String): SmilArt.Doc =
    partCache.getOrPut(name) {
        val res = ctx.resources.getIdentifier("theme_$name", "raw", ctx.packageName)
        SmilArt.load(ctx, res)
    }

private const val STAR =
    "M36 6l7 15 15-7-7 15 15 7-15 7 7 15-15-7-7 15-7-15-15 7 7-15-15-7 15-7-7-15 15 7z"

// === Backdrop: gradient + corner glow + bottom scene layer ===
@Composable
fun SeasonBackdrop(modifier: Modifier = Modifier) {
    // Nothing is drawn when there is no active season or no palette for it.
    val id = Season.id ?: return
    val p = Season.pal(id) ?: return
    val ctx = LocalContext.current
    Box(modifier.fillMaxSize().background(Season.gradient(p)).drawBehind {
        // A soft glow spot at the top right.
        p.radialTop?.let { rc ->
            drawRect(
                Brush.radialGradient(
                    listOf(Color(rc), Color.Transparent),
                    center = Offset(size.width, 0f),
                    radius = size.width * 0.9f,
                ),
            )
        }
    })
    // Bottom scene layer; over the gradient, bottom-aligned in its own Box.
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(Modifier.fillMaxWidth().height(150.dp).drawBehind {
            val name = "${id}_bottom_${if (p.light) "light" else "dark"}"
            SmilArt.drawCover(drawContext.canvas.nativeCanvas, part(ctx, name), size.width, size.height, 1f)
        })
    }
}

// === Top decoration: star texture + header art + fade through a mask ===
@Composable
fun SeasonTopDecor(modifier: Modifier = Modifier) {
    val id = Season.id ?: return
    val p = Season.pal(id) ?: return
    val ctx = LocalContext.current
    Box(modifier.fillMaxWidth().height(170.dp).drawBehind {
        val d = density
        val path = PathParser.createPathFromPathData(STAR)
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = p.tile.toInt()
            // The alpha is set after the color because setting the color replaces the alpha. This
            // order makes every star 0x21 opaque whatever the alpha of p.tile.
            alpha = 0x21
        }
        val nc = drawContext.canvas.nativeCanvas
        // The offscreen layer keeps the DST_IN mask below limited to the stars and header drawn in
        // it. Without the layer, the mask would also clear whatever the screen already shows
        // behind this Box.
        val save = nc.saveLayer(0f, 0f, size.width, size.height, null)
        var y = 0f
        while (y < size.height) {
            var x = 0f
            while (x < size.width) {
                val c = nc.save()
                nc.translate(x, y)
                // Scaling by density makes the star's path units dp, so it matches the 72 dp grid
                // step below.
                nc.scale(d, d)
                nc.drawPath(path, starPaint)
                nc.restoreToCount(c)
                x += 72f * d
            }
            y += 72f * d
        }
        SmilArt.drawCover(nc, part(ctx, "${id}_header_${if (p.light) "light" else "dark"}"), size.width, size.height, 0f)
        // Mask: fade the layer out toward the bottom with DST_IN.
        val mask = Paint()
        // The mask stays opaque down to 55% of the height, then fades to transparent at the
        // bottom. At 170 dp tall, the top 93.5 dp stay fully visible and the last 76.5 dp fade
        // out.
        mask.shader = LinearGradient(
            0f, 0f, 0f, size.height,
            intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt(), 0x00000000),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        mask.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        nc.drawRect(0f, 0f, size.width, size.height, mask)
        nc.restoreToCount(save)
    })
}

// === In-card decoration ===
@Composable
fun SeasonCardArt(modifier: Modifier = Modifier) {
    val id = Season.id ?: return
    val ctx = LocalContext.current
    Box(modifier.drawBehind {
        SmilArt.drawCover(
            drawContext.canvas.nativeCanvas, part(ctx, "${id}_card"), size.width, size.height, 0.5f,
        )
    })
}

// === Season frame: rings going outward around the card ===
fun Modifier.seasonRings(look: CardLook): Modifier = drawBehind {
    val d = density
    for ((off, color) in look.rings) {
        val o = off * d
        val corner = look.corner
        val path = Path().apply {
            // Each corner radius grows by the ring offset, so every ring follows the card's
            // outline at a constant distance. The corner array is read as top-left, top-right,
            // bottom-right, bottom-left in dp.
            addRoundRect(RoundRect(
                -o, -o, size.width + o, size.height + o,
                topLeftCornerRadius = CornerRadius(corner[0] * d + o),
                topRightCornerRadius = CornerRadius(corner[1] * d + o),
                bottomRightCornerRadius = CornerRadius(corner[2] * d + o),
                bottomLeftCornerRadius = CornerRadius(corner[3] * d + o),
            ))
        }
        drawPath(path, color)
    }
}

/** Live mascot viewport (1.5x). */
@Composable
fun SeasonMascotView(id: String, active: Boolean = true, size: Dp = 128.dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val t = androidx.compose.runtime.produceState(0f) {
        // With polling off, time is held at 1 second and the mascot draws one static frame.
        if (!TestFlags.pollingEnabled) { value = 1f; return@produceState }
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // This is the elapsed time in seconds since the first frame. For example,
            // 1_500_000_000 ns gives 1.5.
            value = (now - start) / 1_000_000_000f
        }
    }
    Canvas(modifier.size(size * 1.5f)) {
        SeasonMascot.draw(drawContext.canvas.nativeCanvas, ctx, id, active, t.value, size.toPx())
    }
}

/** The mascot's place: Tayfo here — animated for an active season, otherwise the style mascot. */
@Composable
fun TayfoMark(size: Dp) {
    val id = Season.id
    if (id != null) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            SeasonMascotView(id, size = size)
        }
    } else {
        Image(painterResource(MascotStyles.current().body), null, Modifier.size(size))
    }
}
