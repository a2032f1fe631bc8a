/*
 * Copies the shared drag offset into the layer's horizontal translation, so the content follows
 * the swipe without a new layout.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ChatScreenDragTranslation(
    private val dragX: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = dragX.value
    }
}
