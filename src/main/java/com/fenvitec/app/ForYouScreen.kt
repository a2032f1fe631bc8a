/*
 * Draws a scrolling feed of posts. Each post is a card with its time, an optional body, a media
 * box for non-poll posts, poll options, like and save pills, and its comments. ForYouScreen holds
 * the list in remembered state. Each card hands a changed copy of its post up through onChange,
 * and the screen swaps that copy in by id, which redraws the card. No change is written back to
 * the repository, so the changes last only while the screen stays in composition.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The "For You" tab: the posts of [FixtureFeedRepo] drawn with [ForYouStyle]. Votes, likes and
 * saves change this screen's copy of the posts only.
 */
@Composable
fun ForYouScreen() {
    val repo: FeedRepo = FixtureFeedRepo
    // posts() runs only on first composition. After that the remembered list is what the cards
    // draw, and every tap replaces it with a new list instead of changing it in place.
    var posts by remember { mutableStateOf(repo.posts()) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying by id keeps each card's composition tied to its post when the list is replaced,
        // and two posts with the same id make LazyColumn throw. The update maps over the whole
        // list and puts in the changed copy wherever the id matches, leaving every other post as
        // it was.
        items(posts, key = { it.id }) { p ->
            FeedPostCard(p) { changed -> posts = posts.map { if (it.id == changed.id) changed else it } }
        }
    }
}

/** One post: time, body or media box, poll options, like/save/comment pills, then the comments. */
@Composable
private fun FeedPostCard(p: FeedPost, onChange: (FeedPost) -> Unit) {
    // The corner radius comes from the theme tokens, and the same shape clips both the card and
    // its media box.
    val shape = RoundedCornerShape(TayfColors.tokens.radiusDp.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(ForYouStyle.cardFill)
            .border(1.dp, ForYouStyle.cardEdge, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(p.time, color = TayfColors.muted, style = MaterialTheme.typography.labelSmall)
        // The body is optional; contentTextAlign picks the alignment for each body from its text.
        p.body?.let {
            Text(it, Modifier.fillMaxWidth(), color = TayfColors.white, textAlign = contentTextAlign(it),
                style = MaterialTheme.typography.bodyLarge)
        }
        // Every kind except "poll" gets a fixed 160dp box holding a glyph: a play sign for "video"
        // and a grid sign for any other kind. No media is loaded.
        if (p.kind != "poll") {
            Box(Modifier.fillMaxWidth().height(160.dp).clip(shape).background(ForYouStyle.pillBrush),
                contentAlignment = Alignment.Center) {
                Text(if (p.kind == "video") "▶" else "▦", color = TayfColors.white, fontSize = 32.sp)
            }
        }
        p.options.forEach { o ->
            // A vote for another option moves this user's vote; the chosen option is not tappable.
            val mine = o.id == p.myOption
            Row(
                Modifier.fillMaxWidth().feedPill(mine)
                    .clickable(enabled = !mine) {
                        // Example: with options a=3 and b=5 and myOption=a, tapping b gives a=2,
                        // b=6 and myOption=b. If myOption matches no option, only the tapped
                        // option gains a vote. The two branches never overlap, because the option
                        // already holding the vote can't be clicked.
                        onChange(p.copy(myOption = o.id, options = p.options.map {
                            when (it.id) {
                                o.id -> it.copy(votes = it.votes + 1)
                                p.myOption -> it.copy(votes = it.votes - 1)
                                else -> it
                            }
                        }))
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp).testTag("feed-option-${o.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(o.label, Modifier.weight(1f), color = TayfColors.white, style = MaterialTheme.typography.bodyMedium)
                // The count is blue only on the option holding this user's vote.
                Text(o.votes.toString(), color = if (mine) TayfColors.blue else TayfColors.muted,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The flag and the count change in one copy. A liked post with 10 likes becomes
            // unliked with 9, and an unliked post with 10 becomes liked with 11.
            Text("${if (p.liked) "♥" else "♡"} ${p.likes}",
                Modifier.feedPill(p.liked)
                    .clickable { onChange(p.copy(liked = !p.liked, likes = p.likes + if (p.liked) -1 else 1)) }
                    .padding(horizontal = 12.dp, vertical = 6.dp).testTag("feed-like-${p.id}"),
                color = if (p.liked) TayfColors.blue else TayfColors.white)
            // Saving only flips the flag; no save count is kept.
            Text(if (p.saved) "★" else "☆",
                Modifier.feedPill(p.saved).clickable { onChange(p.copy(saved = !p.saved)) }
                    .padding(horizontal = 12.dp, vertical = 6.dp).testTag("feed-save-${p.id}"),
                color = if (p.saved) TayfColors.blue else TayfColors.white)
            // The comment count is the size of the list drawn below, and it can't be tapped.
            Text("💬 ${p.comments.size}", Modifier.padding(horizontal = 6.dp), color = TayfColors.muted)
        }
        // Every comment is drawn in the card's column, not lazily, so a long thread makes the card
        // taller.
        p.comments.forEach { FeedCommentRow(it) }
    }
}

/** A comment; replies are indented and name whom they answer, official ones may carry a poll. */
@Composable
private fun FeedCommentRow(c: FeedComment) {
    val s = LocalStrings.current
    val shape = RoundedCornerShape(12.dp)
    // Nested comments are indented 24dp. The fill is added only when ForYouStyle.filledRows is
    // set, but the edge is always drawn.
    Column(
        Modifier.fillMaxWidth().padding(start = if (c.nested) 24.dp else 0.dp).clip(shape)
            .then(if (ForYouStyle.filledRows) Modifier.background(ForYouStyle.pillFill) else Modifier)
            .border(1.dp, ForYouStyle.pillEdge, shape).padding(10.dp).testTag("feed-comment-${c.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Official authors get a check mark and a blue name.
        Text(if (c.official) "${c.author} ✓" else c.author, color = if (c.official) TayfColors.blue else TayfColors.white,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        // The reply line uses the localized prefix from the current strings.
        c.replyTo?.let { Text("${s.replyingTo} $it", color = TayfColors.muted, style = MaterialTheme.typography.labelSmall) }
        Text(c.body, Modifier.fillMaxWidth(), color = TayfColors.white, textAlign = contentTextAlign(c.body),
            style = MaterialTheme.typography.bodyMedium)
        c.pollQ?.let { Text(it, color = TayfColors.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium) }
        // Poll options in a comment are plain text pills. They are never selected and can't be
        // tapped, unlike the post's options.
        c.pollOpts.forEach {
            Spacer(Modifier.height(2.dp))
            Text(it, Modifier.fillMaxWidth().feedPill(false).padding(8.dp), color = TayfColors.white,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The feed's pill look; a selected pill gets the accent edge. */
private fun Modifier.feedPill(selected: Boolean): Modifier {
    // A percentage shape of 50 rounds the ends fully at any height. Clipping before the background
    // keeps the brush inside that shape.
    val shape = RoundedCornerShape(50)
    return clip(shape).background(ForYouStyle.pillBrush)
        .border(1.dp, if (selected) TayfColors.blue else ForYouStyle.pillEdge, shape)
}
