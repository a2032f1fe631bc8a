/*
 * Emits one lazy-list row per support message, each a labelled rounded bubble holding the body and
 * a timestamp. A single sender test sets the alignment, the label and the bubble color together.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Support thread messages in the admin screen: user messages on the start side, replies on the end side. */
internal fun LazyListScope.supportMessageItems(messages: List<SupportMessage>, s: Strings) {
    items(messages) { message ->
        val fromUser = message.sender == "user"
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (!fromUser) Alignment.End else Alignment.Start,
        ) {
            Text(
                if (!fromUser) s.youPrefix else s.userLabel,
                color = TayfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            // Clipping and border use the same 14dp shape, so the outline follows the clipped
            // corners; replies get a translucent blue fill and user messages the panel color.
            Column(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (!fromUser) TayfColors.blue.copy(alpha = 0.25f) else TayfColors.panel)
                    .border(1.dp, TayfColors.line, RoundedCornerShape(14.dp))
                    .padding(10.dp)
            ) {
                // The text fills the bubble width so that the alignment contentTextAlign picks
                // from the body has room to take effect.
                Text(
                    message.body,
                    Modifier.fillMaxWidth(),
                    color = TayfColors.white,
                    textAlign = contentTextAlign(message.body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // CairoTime.stamp formats createdAt, with the strings' ar flag passed through as
                // given.
                Text(
                    CairoTime.stamp(message.createdAt, s.ar),
                    color = TayfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
