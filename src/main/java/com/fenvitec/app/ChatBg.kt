/*
 * Keeps one JPEG per chat plus a global fallback and hands back decoded images with an averaged
 * tint. save downsamples a picked uri, then store writes a new file, repoints the preference entry
 * and deletes the previous file. reset and clearAll drop entries and files. Every change bumps
 * version, which Compose readers use as a key to call load again.
 */
package com.fenvitec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

// Per-chat background image. Stored privately in app files, one file per chat keyed
// by gid plus a "global" default. SharedPreferences maps key → file name.
object ChatBg {
    private const val KEY_GLOBAL = "global"
    private const val PREFS = "tayf_chatbg"
    var version by mutableStateOf(0) // bump to force recompose after set/reset
        private set

    private fun dir(ctx: Context): File { val d = File(ctx.filesDir, "chatbg"); d.mkdirs(); return d }
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Only letters, digits and '-' survive, so the gid "a/b c" maps to the key "chat_abc".
     */
    private fun key(gid: String) = "chat_" + gid.filter { it.isLetterOrDigit() || it == '-' }

    fun fileFor(ctx: Context, gid: String): File? {
        // A chat without its own entry falls back to the global file, and a mapped name whose file
        // is gone yields null.
        val name = prefs(ctx).getString(key(gid), null) ?: prefs(ctx).getString(KEY_GLOBAL, null) ?: return null
        val f = File(dir(ctx), name); return if (f.exists()) f else null
    }

    fun hasOwn(ctx: Context, gid: String) = prefs(ctx).getString(key(gid), null) != null

    // Decode the picked uri, downscale + re-encode JPEG, store, bind (gid null = global).
    fun save(ctx: Context, uri: Uri, gid: String?): Boolean = try {
        val bmp = decodeScaled(ctx, uri) ?: return false
        store(ctx, bmp, gid); true
    } catch (e: Exception) { if (e is CancellationException) throw e; false }

    fun store(ctx: Context, bmp: Bitmap, gid: String?) {
        // The timestamp gives each save a new name, so the still-mapped old file is deleted only
        // after the preference points elsewhere.
        val name = (gid?.let { key(it) } ?: KEY_GLOBAL) + "-" + System.currentTimeMillis() + ".jpg"
        FileOutputStream(File(dir(ctx), name)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        val mapKey = gid?.let { key(it) } ?: KEY_GLOBAL
        val old = prefs(ctx).getString(mapKey, null)
        prefs(ctx).edit().putString(mapKey, name).apply()
        if (old != null) File(dir(ctx), old).delete()
        version++
    }

    fun reset(ctx: Context, gid: String?) {
        val mapKey = gid?.let { key(it) } ?: KEY_GLOBAL
        val old = prefs(ctx).getString(mapKey, null)
        prefs(ctx).edit().remove(mapKey).apply()
        if (old != null) File(dir(ctx), old).delete()
        version++
    }

    // Full wipe of every binding and stored image.
    fun clearAll(ctx: Context) { prefs(ctx).edit().clear().apply(); dir(ctx).listFiles()?.forEach { it.delete() }; version++ }

    private fun decodeScaled(ctx: Context, uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // If the stream cannot be opened or read, the bounds stay at zero and null is returned.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var s = 1
        // For a 4000 px long side, 4000/2 = 2000 ≥ 1280 gives s = 2, then 4000/4 = 1000 stops, so
        // the image decodes at about 2000 px.
        while (maxOf(opts.outWidth, opts.outHeight) / (s * 2) >= 1280) s *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = s }
        return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
    }

    // Average the bitmap down to a 12×12 grid for a cheap performant mean colour.
    fun tintOf(b: Bitmap): Color {
        val small = Bitmap.createScaledBitmap(b, 12, 12, true)
        var r = 0L; var g = 0L; var bl = 0L
        // The shifts take red, green and blue from the ARGB int and ignore alpha.
        for (x in 0 until 12) for (y in 0 until 12) { val c = small.getPixel(x, y); r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; bl += c and 0xFF }
        val n = 144f
        return Color(r / n / 255f, g / n / 255f, bl / n / 255f)
    }

    fun load(ctx: Context, gid: String): ChatBgData? {
        val f = fileFor(ctx, gid) ?: return null
        val bmp = BitmapFactory.decodeFile(f.path) ?: return null
        return ChatBgData(bmp, tintOf(bmp))
    }
}
