package com.fenvitec.app

import androidx.compose.ui.graphics.ImageBitmap

// Decoded doodle tile bitmap, cached per process.
internal object DoodleTileCache { var bmp: ImageBitmap? = null }
