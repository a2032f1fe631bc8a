package com.fenvitec.app

import android.content.Context
import android.graphics.Canvas
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext

/** Aspect-fill: scale to cover the box, center horizontally, clip.
 * [alignY] places the vertical overflow (0 = top, 1 = bottom). */
fun SmilArt.drawCover(c: Canvas, doc: SmilArt.Doc, w: Float, h: Float, alignY: Float) {
    // The larger ratio makes both sides cover the box. For a 100 × 200 box and a 100 × 100
    // viewBox, s = 2 and x shifts by -50.
    val s = maxOf(w / doc.vbW, h / doc.vbH)
    val save = c.save()
    c.clipRect(0f, 0f, w, h)
    c.translate((w - doc.vbW * s) / 2f,
        (h - doc.vbH * s) * alignY)
    c.scale(s, s)
    drawNode(c, doc)
    c.restoreToCount(save)
}

// ---- Compose bridge: animation time is driven by withFrameNanos. ----

@Composable
fun SmilArtView(res: Int, modifier: Modifier = Modifier, fixedTime: Float? = null) {
    val context = LocalContext.current
    // The document is reloaded only when res changes.
    val doc = remember(res) { SmilArt.load(context, res) }
    val t = remember { mutableFloatStateOf(fixedTime ?: 0f) }
    if (fixedTime == null) {
        LaunchedEffect(res) {
            // The first frame becomes time zero.
            val start = withFrameNanosCompat()
            while (true) {
                val now = withFrameNanosCompat()
                // Converts nanoseconds to seconds.
                t.floatValue = ((now - start) / 1_000_000_000f)
            }
        }
    }
    Canvas(modifier) {
        SmilArt.drawDoc(drawContext.canvas.nativeCanvas, doc, fixedTime ?: t.floatValue,
            size.width, size.height)
    }
}

private suspend fun withFrameNanosCompat(): Long = withFrameNanos { it }
