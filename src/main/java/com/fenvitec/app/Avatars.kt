/*
 * Compose helpers that load and cache images for the UI. A doodle tile is rasterized from an SVG
 * asset through the injected loader, stored in DoodleTileCache and repeated across a canvas.
 * Avatar bytes are fetched per user through Api into AvatarCache, and AvatarBox decodes them or
 * shows a fallback. The caches are read during composition and filled from coroutines, so the
 * first composition for an uncached item gets null. downscaleToJpeg shrinks and re-encodes a
 * picked image into a size-capped JPEG.
 */
package com.fenvitec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import java.io.IOException
import java.util.concurrent.CancellationException

/** Doodle tile SVG asset, rasterized once and kept in [DoodleTileCache]; null until loaded or if loading fails. */
@Composable
fun rememberDoodleTile(): ImageBitmap? {
    val ctx = LocalContext.current
    val loader = LocalDoodleLoader.current
    val density = LocalDensity.current
    // The tile edge is 260dp in pixels for the current density; it is a produceState key, so a
    // density change reruns the load.
    val px = with(density) { 260.dp.roundToPx() }
    val state by produceState<ImageBitmap?>(DoodleTileCache.bmp, px) {
        // Another call may already have filled the shared cache, so the asset is not loaded again.
        if (DoodleTileCache.bmp != null) { value = DoodleTileCache.bmp; return@produceState }
        val req = ImageRequest.Builder(ctx).data("file:///android_asset/tayf_doodle.svg").size(px).build()
        // Any loader failure gives a null drawable, and at the next step a non-bitmap drawable
        // also becomes null, leaving the cache empty.
        val drawable = runCatching { loader.execute(req) }.getOrNull()?.drawable
        DoodleTileCache.bmp = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.asImageBitmap()
        value = DoodleTileCache.bmp
    }
    return state
}

@Composable
fun DoodleBackground(modifier: Modifier = Modifier) {
    // Nothing is drawn until the tile has loaded.
    val tile = rememberDoodleTile() ?: return
    // Tile repeated in both directions across the whole canvas.
    val brush = remember(tile) { ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated)) }
    // With no size given, drawRect covers the whole canvas.
    Canvas(modifier.testTag("chat-doodle")) { drawRect(brush) }
}

/** Avatar bytes for a user from [AvatarCache], fetched once in the background (null when missing or failed). */
@Composable
fun rememberAvatarBytes(userId: String?): ByteArray? {
    // This is read before the effect runs, so a user not yet cached gives null on this call.
    val bytes = AvatarCache.map[userId]
    LaunchedEffect(userId) {
        // containsKey is used rather than a null check, so a stored null from a failed fetch is
        // not retried.
        if (userId == null || AvatarCache.map.containsKey(userId)) return@LaunchedEffect
        AvatarCache.map[userId] = try {
            Api.downloadAvatar(userId)
        } catch (e: Exception) {
            // Cancellation is rethrown so the effect stops when userId changes or leaves
            // composition. Other errors are stored as null.
            if (e is CancellationException) throw e
            null
        }
    }
    return bytes
}

/** Circular avatar — the uploaded image when present, else `fallback` (or a generic person glyph). */
@Composable
fun AvatarBox(userId: String?, size: Dp, iconSize: Dp, fallback: (@Composable () -> Unit)? = null) {
    val bytes = rememberAvatarBytes(userId)
    // Bytes that cannot be decoded give null, which selects the fallback.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Box(
        Modifier.size(size).clip(CircleShape).background(TayfColors.line),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size).clip(CircleShape).testTag("avatar-img"),
            )
        } else if (fallback != null) {
            Box(Modifier.testTag("avatar-fallback")) { fallback() }
        } else {
            Icon(
                painterResource(R.drawable.ic_nav_account),
                contentDescription = null,
                tint = TayfColors.white,
                modifier = Modifier.size(iconSize).testTag("avatar-fallback"),
            )
        }
    }
}

/** Decode a picked image Uri, downscale to ≤1024px, and re-encode as JPEG of at most 1 MiB (returns the bytes). */
@Throws(IOException::class)
fun downscaleToJpeg(context: Context, uri: Uri): ByteArray {
    // A missing stream or an undecodable image is reported as IOException.
    val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("unreadable image")
    val maxSide = 1024
    val scaled = if (raw.width > maxSide || raw.height > maxSide) {
        // For example, 4000×3000 gives f = 0.256 and a size of 1024×768, keeping the aspect ratio
        // with the longer side at 1024.
        val f = maxSide.toFloat() / maxOf(raw.width, raw.height)
        Bitmap.createScaledBitmap(raw, (raw.width * f).toInt().coerceAtLeast(1), (raw.height * f).toInt().coerceAtLeast(1), true)
    } else raw
    // Step the JPEG quality down until it fits the byte cap.
    var q = 90
    var bytes: ByteArray
    // The qualities tried are 90, 75, 60 and 45. After 45, q becomes 30 and the loop ends, so
    // there are at most four encodes.
    do {
        val baos = java.io.ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, q, baos)
        bytes = baos.toByteArray()
        q -= 15
    } while (bytes.size > 1_048_576 && q > 30)
    // An image still over 1 MiB at quality 45 is rejected.
    if (bytes.size > 1_048_576) throw IOException("image too large")
    return bytes
}
