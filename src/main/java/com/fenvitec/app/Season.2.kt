package com.fenvitec.app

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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser

/** Mevsim temasını Composable'lara nakleden yardımcılar. */

// === Parça önbelleği ===
// Bir parçayı (örn. "<id>_card") raw kaynaklardan tek yerden çözer ve bellekte tutar.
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

// === Arka plan: gradyan + köşe parlaması + alt sahne katmanı ===
@Composable
fun SeasonBackdrop(modifier: Modifier = Modifier) {
    // Nothing is drawn when there is no active season or no palette for it.
    val id = Season.id ?: return
    val p = Season.pal(id) ?: return
    val ctx = LocalContext.current
    Box(modifier.fillMaxSize().background(Season.gradient(p)).drawBehind {
        // Sağ üstte hafif parlama lekesi.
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
    // Alt sahne katmanı; gradyanın üstünde, ayrı Box'ta alta hizalı.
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

// === Üst süsleme: yıldız dokusu + başlık resmi + maske ile solma ===
@Composable
fun SeasonTopDecor(modifier: Modifier = Modifier) {
    val id = Season.id ?: return
    val p = Season.pal(id) ?: return
    val ctx = LocalContext.current
    Box(modifier.fillMaxWidth().height(170.dp).drawBehind {
        val d = density
        val path = PathParser.createPathFromPathData(STAR)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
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
                nc.drawPath(path, fill)
                nc.restoreToCount(c)
                x += 72f * d
            }
            y += 72f * d
        }
        SmilArt.drawCover(nc, part(ctx, "${id}_header_${if (p.light) "light" else "dark"}"), size.width, size.height, 0f)
        // Maske: DST_IN ile katmanı alta doğru soldur.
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

// === Kart içi süsleme ===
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

// === Mevsim çerçevesi: kartın çevresinde dışa doğru halkalar ===
fun Modifier.seasonRings(l: CardLook): Modifier = drawBehind {
    val d = density
    for ((off, color) in l.rings) {
        val o = off * d
        val corner = l.corner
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

/** Canlı maskot viewportu (1.5x). */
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

/** Maskotun yeri: Tayfo burada — aktif mevsim animasyonlu, yoksa stil maskotu. */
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
