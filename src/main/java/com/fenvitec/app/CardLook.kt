package com.fenvitec.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

// How a card renders as a backdrop: the layered shape/corner/ring stack, the title
// colour, and the pill's colours and shape.
class CardLook(
    val shape: Shape,
    val corner: List<Float>,
    val rings: List<Pair<Float, Color>>,
    val title: Color,
    val pillBg: Color?,
    val pillText: Color?,
    val pillBorder: Color?,
    val pillShape: Shape?,
    val scrim: Boolean = true,
    val wash: Color? = null,   // optional flat tint over the backdrop
    val glow: Boolean = false,
)
