/*
 * Renders one chat message as a bubble in a lazy list, using an object that is called with the
 * item scope and an index. The bubble sits at the end edge for the current user's messages and at
 * the start edge for others. A horizontal swipe past a density-scaled threshold writes the message
 * into the shared reply-target state, and a long press writes it into the shared action state.
 * When the message replies to another, the quoted message is looked up in the shared message list
 * and shown as a one-line preview above the body and timestamp.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can serve
 * as item content. Bubbles are indexed from items, while reply quotes are searched for in
 * messages.value.
 */
internal class ChatMessageItem(
    private val items: List<Message>,
    private val myId: String,
    private val replyTarget: MutableState<Message?>,
    private val msgActionFor: MutableState<Message?>,
    private val messages: MutableState<List<Message>>,
    private val strings: Strings,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be valid for items, or this throws.
        val msg = items[i]
        val isMine = msg.senderId == myId
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // Horizontal offset in pixels for this item's bubble. It grows while dragging and returns
        // to 0 when a drag ends or is cancelled.
        val dragX = remember { mutableStateOf(0f) }
        // The swipe threshold is 56dp at the current density; at density 3 that is 168px.
        val threshPx = with(LocalDensity.current) { 56.dp.toPx() }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // dragX is read inside the layer block, so each drag update changes only the layer's
            // translation and alpha.
            val graphicsBlock = remember {
                { gl: GraphicsLayerScope ->
                    gl.translationX = dragX.value
                    // The fade is capped at 25% and works for either drag direction. With a 56px
                    // threshold, a 28px drag gives alpha 1 - 0.125 = 0.875, and any drag of 56px
                    // or more stays at 0.75.
                    gl.alpha = 1f - (abs(dragX.value) / threshPx * 0.25f).coerceAtMost(0.25f)
                }
            }
            // Swiping the bubble far enough marks it as the reply target.
            val swipeHandler = remember<suspend PointerInputScope.() -> Unit>(isRtl, threshPx, msg) {
                {
                    // In right-to-left layouts the sign is flipped so that a leftward swipe
                    // counts. For example, with threshPx 168 and dragX -200 under RTL, distance is
                    // 200 and the reply target is set. A swipe the other way never reaches the
                    // threshold.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val distance = if (isRtl) -dragX.value else dragX.value
                            if (distance >= threshPx) replyTarget.value = msg
                            dragX.value = 0f
                        },
                        onDragCancel = { dragX.value = 0f },
                    ) { change, amount ->
                        change.consume()
                        // Each event's delta is added, so dragX holds the total drag since the
                        // gesture began.
                        dragX.value += amount
                    }
                }
            }
            // A long press stores this message as the one whose actions should be shown.
            val longPressHandler = remember<suspend PointerInputScope.() -> Unit>(msg) {
                {
                    detectTapGestures(onLongPress = { msgActionFor.value = msg })
                }
            }
            // Both pointerInput blocks are keyed on msg.id, so their gesture loops restart when
            // the row shows a different message. The drag detector and the tap detector run side
            // by side on the same bubble.
            Column(
                modifier = Modifier
                    .graphicsLayer(graphicsBlock)
                    .pointerInput(msg.id, swipeHandler)
                    .pointerInput(msg.id, longPressHandler)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isMine) TayfColors.bubbleMe else TayfColors.bubbleThem)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("bubble-${msg.id}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (msg.replyTo != null) {
                    // This is a linear search of the full message list on each composition. If no
                    // match is found, replyMsg is null and the fallback text is shown.
                    val replyMsg = messages.value.find { it.id == msg.replyTo }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.18f))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                            .testTag("reply-quote"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A thin accent bar that stretches to the quote row's intrinsic height.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(2.dp))
                                .background(TayfColors.blue)
                        )
                        Spacer(Modifier.width(6.dp))
                        // The quoted body is cut to its first 60 characters and then ellipsized to
                        // one line. A missing original shows the unavailable string in the muted
                        // colour.
                        Text(
                            text = replyMsg?.body?.take(60) ?: strings.replyUnavailable,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (replyMsg != null)
                                TayfColors.white.copy(alpha = 0.85f) else TayfColors.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // contentTextAlign picks the alignment for each body text.
                Text(
                    text = msg.body,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = contentTextAlign(msg.body),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = fmtTime(msg.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = TayfColors.muted.copy(alpha = 0.8f),
                )
            }
        }
    }
}
