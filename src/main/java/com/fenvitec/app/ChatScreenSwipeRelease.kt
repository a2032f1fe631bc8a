package com.fenvitec.app

import androidx.compose.runtime.MutableState

/**
 * With replyPx 80, rtl needs dragX ≤ -80, otherwise dragX ≥ 80.
 */
internal class ChatScreenSwipeRelease(
    private val rtlSwipe: Boolean,
    private val replyPx: Float,
    private val message: Message,
    private val dragX: MutableState<Float>,
    private val replyTarget: MutableState<Message?>,
) : () -> Unit {

    override fun invoke() {
        // In RTL layouts the reply swipe goes left, so the drag offset is negated.
        if (if (rtlSwipe) -dragX.value >= replyPx else dragX.value >= replyPx) {
            replyTarget.value = message
        }
        // Always snaps back, whether or not a reply was set.
        dragX.value = 0f
    }
}
