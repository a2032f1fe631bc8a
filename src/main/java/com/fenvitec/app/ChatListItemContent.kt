/*
 * Draws one tappable chat-list row for the group at a given index: an avatar, a title, a one-line
 * preview and, when a latest message is known, its time. The row reads two shared state maps keyed
 * by group id, direct-message peers and latest messages, during composition, so replacing either
 * map's value recomposes the rows. Tapping the row passes its group to onOpen.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Implements the composable function type taking an item scope and an index, so an instance can be
 * passed wherever such a lambda is expected.
 */
internal class ChatListItemContent(
    private val items: List<Group>,
    private val onOpen: (Group) -> Unit,
    private val dmPeers: MutableState<Map<String, MemberProfile>>,
    private val strings: Strings,
    private val previews: MutableState<Map<String, Message>>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index past the end throws.
        val g = items[index]
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .clickable(onClick = { onOpen(g) })
                .padding(horizontal = 4.dp, vertical = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // Only groups of kind "dm" get a peer avatar; every other kind gets a circle with the
            // first letter of its name.
            if (g.kind == "dm") {
                // The peer is looked up by the group's id, so before that peer is loaded it is
                // null and AvatarBox receives a null user id.
                val peer = dmPeers.value[g.id]
                AvatarBox(peer?.userId, 52.dp, 24.dp)
            } else {
                Box(
                    Modifier.size(52.dp)
                        .clip(CircleShape)
                        .background(TayfColors.line),
                    Alignment.Center,
                ) {
                    // take(1) keeps only the first character, so "Design" shows "D"; an empty name
                    // leaves the circle blank instead of throwing.
                    Text(g.name.take(1), color = TayfColors.white, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all width the avatar and time don't use, so long titles
            // are cut with an ellipsis rather than pushing the time off the row.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                val title = if (g.kind == "dm") dmTitleFor(strings, g, dmPeers.value) else g.name
                Text(
                    title,
                    color = TayfColors.white,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val preview = previews.value[g.id]
                // Falls back to the group description when no latest message is known; if that is
                // null too, no second line is drawn.
                val previewText = preview?.body ?: g.description
                previewText?.let {
                    // The alignment is chosen per text by contentTextAlign, so each preview can be
                    // aligned by its own content.
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = contentTextAlign(it),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = TayfColors.muted,
                    )
                }
            }
            // Same map lookup as the preview, so the time appears only when a latest message
            // exists, formatted with the strings' ar flag.
            val previewTime = previews.value[g.id]
            previewTime?.let {
                Text(
                    fmtPill(it.createdAt, strings.ar),
                    style = MaterialTheme.typography.bodySmall,
                    color = TayfColors.muted,
                )
            }
        }
    }
}
