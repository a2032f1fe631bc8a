/*
 * Renders one chat row for the message at a given index of a fixed message list, and takes the
 * same index-based shape as the key and content-type helpers. Messages whose sender is "user" are
 * aligned to the end with a tinted bubble and the "you" label. All other messages are aligned to
 * the start with the panel colour and the support title. Each bubble shows the body, then a muted
 * timestamp.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** One chat message: sender label and bubble. */
internal class SupportMessageItem(
    private val messages: List<SupportMessage>,
    private val strings: Strings,
) {
    /**
     * scope is never read. index must lie within messages' bounds, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = messages[index]
        // Only the exact string "user" counts as the current user's message. Any other sender
        // value is drawn as support.
        val mine = m.sender == "user"
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            Text(
                if (mine) strings.youPrefix else strings.supportTitle,
                style = MaterialTheme.typography.labelSmall,
                color = TayfColors.muted,
            )
            // Clip and border use the same 14.dp shape so the fill and outline corners match.
            // Padding comes last, so it sits inside the border.
            Column(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (mine) TayfColors.blue.copy(alpha = 0.25f) else TayfColors.panel)
                    .border(1.dp, TayfColors.line, RoundedCornerShape(14.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Alignment is chosen for each body separately, so bubbles in one thread can align
                // differently.
                val dir = contentTextAlign(m.body)
                Text(
                    m.body,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = dir,
                )
                Text(
                    CairoTime.stamp(m.createdAt, strings.ar),
                    style = MaterialTheme.typography.labelSmall,
                    color = TayfColors.muted,
                )
            }
        }
    }
}
