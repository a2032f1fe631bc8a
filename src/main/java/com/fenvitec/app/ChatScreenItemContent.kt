/*
 * Draws one outgoing pending message as a right-aligned bubble inside a lazy list item. Under the
 * body it shows either a sending label or, when the status is "error", a failure label and a
 * resend control. The resend handler comes from resendAction, which receives the shared pending,
 * sending, messages and hasOlder states so a tap can change them. The resend control is disabled
 * whenever sending is true.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ChatScreenItemContent(
    items: List<PendingMsg>,
    i: Int,
    s: Strings,
    ctx: Context,
    myId: String,
    group: Group,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    pending: MutableState<List<PendingMsg>>,
    messages: MutableState<List<Message>>,
    hasOlder: MutableState<Boolean>,
) {
    // The caller must pass an index inside items; an index outside it throws.
    val msg = items[i]
    // The full-width box with CenterEnd alignment pushes the bubble to the right edge.
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Column(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(TayfColors.bubbleMe.copy(alpha = 0.65f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Text alignment follows the direction of the body's content.
            Text(
                text = msg.body,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = contentTextAlign(msg.body),
                modifier = Modifier.fillMaxWidth(),
            )
            // Only the exact status "error" shows the resend row; any other status shows the
            // sending label.
            if (msg.status == "error") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = s.pendingFailed,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFFE57373),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Reading sending.value here makes this item recompose when the flag changes,
                    // so the enabled state of the resend control updates.
                    val sendingNow = sending.value
                    // The click lambda is rebuilt only when ctx, myId, group, scope or msg
                    // changes. The state holders are not keys, so the cached lambda keeps the
                    // holders it was built with.
                    val resend = remember(ctx, myId, group, scope, msg) {
                        resendAction(
                            msg, ctx, myId, scope, group,
                            pending, sending, messages, hasOlder,
                        )
                    }
                    Text(
                        text = s.resend,
                        style = MaterialTheme.typography.labelSmall,
                        color = TayfColors.blue,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !sendingNow, onClick = resend)
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("resend-${msg.id}"),
                    )
                }
            } else {
                Text(
                    text = s.pendingSending,
                    style = MaterialTheme.typography.labelSmall,
                    color = TayfColors.muted.copy(alpha = 0.8f),
                )
            }
        }
    }
}
