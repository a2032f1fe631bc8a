/*
 * Pairs a decoded chat backdrop with its averaged tint colour.
 */
package com.fenvitec.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

class ChatBgData(val bitmap: Bitmap, val tint: Color)
