package com.fenvitec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// Seasonal splash mascot: a flat glyph tinted at runtime plus a SMIL character overlay.
object SeasonMascot {
    /**
     * Decoded on the first draw with a body, then reused for every season.
     */
    private var flat: Bitmap? = null

    // Per-season palette: [DarkBg, LightBg, DarkFg, LightFg].
    val splash: Map<String, List<Long>> = mapOf(
        "ramadan" to listOf(0xFF110E2E, 0xFFEFE8FB, 0xFFE3B24F, 0xFF5B3FB0),
        "fitr" to listOf(0xFFFFF8F3, 0xFFFFF8F3, 0xFFB8335F, 0xFFB8335F),
        "adha" to listOf(0xFFEAF3F7, 0xFFEAF3F7, 0xFF2F7D6B, 0xFF2F7D6B),
        "xmas" to listOf(0xFF0A1514, 0xFFFFD9D4, 0xFFFF4B55, 0xFFD62F3A),
        "halloween" to listOf(0xFF0A0A0A, 0xFFFFD9B0, 0xFFC4161F, 0xFF9E0F18),
        "valentine" to listOf(0xFF1D0A16, 0xFFFFD4E2, 0xFFFF6FA5, 0xFFE8508A),
    )

    /**
     * getValue throws for an id missing from splash. Index 0 is the dark background and 1 is the
     * light one.
     */
    fun bg(id: String, dark: Boolean): Color =
        Color(splash.getValue(id)[if (dark) 0 else 1])

    /**
     * Index 2 is the dark foreground and 3 is the light one.
     */
    fun fg(id: String, dark: Boolean): Color =
        Color(splash.getValue(id)[if (dark) 2 else 3])

    /// Draws the flat glyph tinted to the foreground colour, with the eyes in the
    /// background colour, offset by a quarter of the reference size `f`; then the
    /// season's SMIL character at 1.5 × `f`.
    fun draw(c: Canvas, ctx: Context, id: String, dark: Boolean,
             t: Float, f: Float, withBody: Boolean = true) {
        val save = c.save()
        // For f = 200 the glyph is shifted 50 right and 50 down.
        val badge = 0.25f * f
        c.translate(badge, badge)
        if (withBody) {
            val bm = flat ?: BitmapFactory.decodeResource(ctx.resources, R.drawable.splash_flat).also { flat = it }
            val rs = c.save()
            // Ramadan shrinks the glyph to 52% about its horizontal centre and moves it 4% of f
            // down. For f = 200 it stays centred at x = 100 and drops 8.
            if (id == "ramadan") {
                c.translate(f / 2f, 0.04f * f); c.scale(0.52f, 0.52f); c.translate(-f / 2f, 0f)
            }
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // SRC_IN keeps the bitmap's alpha but replaces its colour with the foreground.
                colorFilter = PorterDuffColorFilter(fg(id, dark).toArgb(), PorterDuff.Mode.SRC_IN)
            }
            c.drawBitmap(bm, null, RectF(0f, 0f, f, f), p)
            val eye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg(id, dark).toArgb() }
            // For f = 200 the eye centres are at (81.8, 103.2) and (118.4, 103.2), each with
            // radius 7.
            c.drawCircle(0.409f * f, 0.516f * f, 0.035f * f, eye)
            c.drawCircle(0.592f * f, 0.516f * f, 0.035f * f, eye)
            c.restoreToCount(rs)
        }
        // Removes the badge offset so the character starts at the canvas origin.
        c.translate(-badge, -badge)
        val raw = ctx.resources.getIdentifier("theme_${id}_character_${if (dark) "dark" else "light"}", "raw", ctx.packageName)
        val doc = SmilArt.load(ctx, raw)
        // For f = 200 the character fills 300 × 300.
        SmilArt.drawDoc(c, doc, t, f * 1.5f, f * 1.5f)
        c.restoreToCount(save)
    }
}
