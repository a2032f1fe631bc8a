package com.fenvitec.app

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** A mascot style — each pairs a tile background with the matching body
 *  cut-out and its background colour. */
data class MascotStyle(
    val number: Int,
    val nameEN: String,
    val nameAR: String,
    @DrawableRes val res: Int,        // tile background
    @DrawableRes val body: Int,       // matching Tayfo body
    /** Background colour matching the tile. */
    val bg: Color
)
