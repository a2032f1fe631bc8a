/*
 * Builds a join link by appending a token to a fixed base URL, then encodes any URL as a QR code
 * with a one-module margin and paints it into an ARGB bitmap.
 */
package com.fenvitec.app

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** QR invite rendering: renders the `#join/<token>` link as an ARGB bitmap. */
object QrInvite {
    val BASE: String get() = "https://join.example/#join/"

    fun joinUrl(token: String) = BASE + token

    fun bitmap(url: String, sizePx: Int = 280): Bitmap {
        val m: BitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx,
            mapOf(EncodeHintType.MARGIN to 1))
        // The bitmap takes the matrix's own size, which can exceed the requested sizePx when the
        // code needs more modules.
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until m.height) for (x in 0 until m.width)
            bmp.setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
        return bmp
    }
}
