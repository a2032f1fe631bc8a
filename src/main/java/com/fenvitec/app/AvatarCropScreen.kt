package com.fenvitec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [renderCropJpeg] output edge. */
private const val OUT = 512

/**
 * Decode the bitmap with the largest power-of-two sample size that still keeps its
 * longest side at least [maxDim], so large photos aren't decoded at full size.
 */
private fun decodeBounded(ctx: Context, uri: Uri, maxDim: Int): Bitmap? {
    // The bytes are read once and decoded twice (bounds, then pixels), because a content stream
    // cannot be rewound.
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    // A bounds pass that yields no size means the data is not a decodable image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Each halving is kept only while the longest side stays at or above maxDim. For 6000 px and
    // 2048: 6000/2 = 3000 keeps sample 2, 6000/4 = 1500 stops, so the decode is about 3000 px.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) {
        sample *= 2
    }
    val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
    return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
}

/** Clamp [off] so the scaled bitmap can never be panned further off-center than its own
 *  overflow allows, keeping the viewport from panning into empty space. */
private fun clampOffset(sizePx: Float, scale: Float, off: Offset, bmp: Bitmap): Offset {
    val base = baseScale(sizePx, bmp)
    // Allowed pan is half the overflow past the viewport. With sizePx 840 and a 3000×2000 bitmap,
    // base is 0.42, width 1260, so maxX = 210 and maxY = 0.
    val maxX = max(0f, (bmp.width * base * scale - sizePx) / 2f)
    val maxY = max(0f, (bmp.height * base * scale - sizePx) / 2f)
    return Offset(off.x.coerceIn(-maxX, maxX), off.y.coerceIn(-maxY, maxY))
}

/**
 * Fits the shorter side to the viewport so the bitmap covers it at scale 1.
 */
private fun baseScale(sizePx: Float, bmp: Bitmap): Float = sizePx / min(bmp.width, bmp.height)

/**
 * Render the crop to an OUT-edge JPEG matching the on-screen transform. The viewport is
 * sizePx wide; OUT/sizePx is the projection factor from viewport pixels to OUT pixels.
 */
fun renderCropJpeg(bmp: Bitmap, scale: Float, off: Offset, sizePx: Float): ByteArray {
    // With sizePx 840, k ≈ 0.61, so viewport pixels and offsets shrink to OUT pixels.
    val k = OUT / sizePx
    val s = baseScale(sizePx, bmp) * scale * k
    val dw = bmp.width * s
    val dh = bmp.height * s
    val out = Bitmap.createBitmap(OUT, OUT, Bitmap.Config.ARGB_8888)
    // Fills any area the bitmap does not cover, since JPEG stores no alpha.
    out.eraseColor(android.graphics.Color.BLACK)
    val canvas = Canvas(out)
    // The bitmap is drawn centered in the viewport, then `scale` about the center, then
    // `off` translated — same order as AvatarCropScreen's Image graphicsLayer below —
    // so its new top-left is the center minus half the new size plus the scaled offset.
    val x = (OUT - dw) / 2f + off.x * k
    val y = (OUT - dh) / 2f + off.y * k
    // Filtering smooths the down- or upscaling into the OUT square.
    canvas.drawBitmap(bmp, null, RectF(x, y, x + dw, y + dh), Paint(Paint.FILTER_BITMAP_FLAG))
    val baos = ByteArrayOutputStream()
    out.compress(Bitmap.CompressFormat.JPEG, 90, baos)
    return baos.toByteArray()
}

/**
 * Pan/pinch crop screen. The crop is a circular viewport; the photo is panned/pinched
 * inside it and the visible region is rendered to a square JPEG. This screen only
 * produces the JPEG bytes and hands them to [onConfirm].
 */
@Composable
fun AvatarCropScreen(
    uri: Uri,
    onCancel: () -> Unit,
    onConfirm: (ByteArray) -> Unit,
) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri) {
        // Decoding runs off the main thread and restarts when uri changes.
        bmp = withContext(Dispatchers.IO) { decodeBounded(ctx, uri, 2048) }
    }
    val density = LocalDensity.current
    var scale by remember { mutableStateOf(1f) }
    var off by remember { mutableStateOf(Offset.Zero) }
    var vpPx by remember { mutableStateOf(IntSize.Zero) } // measured viewport pixel size
    // Must equal the 280.dp box edge, because clamping and rendering both treat it as the viewport
    // size.
    val sizePx = with(density) { 280.dp.toPx() }

    Column(
        Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(s.changePhoto, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(24.dp))
        Box(
            Modifier
                .size(280.dp)
                .clip(CircleShape)
                .background(TayfColors.panel)
                .border(1.dp, TayfColors.line, CircleShape)
                .onSizeChanged { vpPx = it }
                .pointerInput(bmp) {
                    // Keyed on bmp, so the detector restarts once the bitmap has loaded.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val b = bmp ?: return@detectTransformGestures
                        // A floor of 1 keeps the cover fit, so zooming out never exposes
                        // background.
                        scale = (scale * zoom).coerceIn(1f, 5f)
                        // Re-clamped after every zoom because a smaller scale shrinks the allowed
                        // offset.
                        off = clampOffset(sizePx, scale, off + pan, b)
                    }
                }
                .testTag("crop-viewport"),
            contentAlignment = Alignment.Center,
        ) {
            val b = bmp
            if (b != null) {
                val imageModifier = with(density) {
                    // Sized so graphicsLayer's scale arithmetic lines up 1:1 with
                    // renderCropJpeg's projection math — see its kdoc.
                    val base = baseScale(sizePx, b)
                    Modifier
                        .testTag("crop-image")
                        .requiredSize((b.width * base).toDp(), (b.height * base).toDp())
                        .graphicsLayer {
                            // graphicsLayer scales about the center by default, then translates,
                            // matching the order used in renderCropJpeg.
                            scaleX = scale
                            scaleY = scale
                            translationX = off.x
                            translationY = off.y
                        }
                }
                // FillBounds draws the bitmap over the whole required size, the cover scale renderCropJpeg uses.
                Image(
                    bitmap = b.asImageBitmap(),
                    contentDescription = null,
                    modifier = imageModifier,
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (s.ar) "اسحب لتحريك الصورة وقرب بإيدك" else "Drag to move, pinch to zoom",
            color = TayfColors.muted, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                val b = bmp ?: return@Button
                onConfirm(renderCropJpeg(b, scale, off, sizePx))
            },
            enabled = bmp != null,
            modifier = Modifier.fillMaxWidth().testTag("crop-confirm"),
        ) { Text(if (s.ar) "تأكيد" else "Confirm") }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text(if (s.ar) "إلغاء" else "Cancel", color = TayfColors.muted)
        }
    }
}
