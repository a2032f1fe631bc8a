/*
 * Puts the shared drag offset back to zero without setting a reply target.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState

internal class ChatScreenSwipeReset(
    private val dragX: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        dragX.value = 0f
    }
}
