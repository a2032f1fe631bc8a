/*
 * Shows the support conversation in two stages: a start button while no thread id is known, then a
 * message list with a composer once the thread is loaded. Tapping start fetches the thread id,
 * runs a first refresh into the shared message and load-failure states, and only then stores the
 * id, which swaps the layout to the thread view. The busy flag is shared by the start and send
 * taps and disables both while it is set. supportScreenRefresh replaces the list on success and
 * keeps the old one on failure, so the list can show an error above older messages.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The user's support chat. The thread is fetched, or created on first use, when the user taps
 * start; then its messages are listed with a box to send more.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Null means no thread yet; the whole lower part of the screen branches on it, and it is set
    // only after the first message load has run.
    val threadId = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val msgs = remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    val loadFailed = remember { mutableStateOf(false) }
    // Set to true synchronously on each start or send tap; while true, both the start button and
    // the send button are disabled.
    val busy = remember { mutableStateOf(false) }
    val sendFailed = remember { mutableStateOf(false) }
    // Set when getting the thread id or the first refresh throws, and cleared once an id arrives;
    // it only affects the start view.
    var unavailable by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // In right-to-left layouts the back chevron is mirrored so it still points toward the
            // leading edge.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            Text(
                if (rtl) "›" else "‹",
                modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(6.dp).testTag("support-back"),
                color = TayfColors.blue,
                fontSize = 26.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(s.supportTitle, color = TayfColors.white, style = MaterialTheme.typography.titleLarge)
        }
        Text(s.supportSubtitle, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 6.dp))

        val id = threadId.value
        if (id == null) {
            if (unavailable) {
                Text(s.supportUnavailable, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 10.dp).testTag("support-unavailable"))
            }
            Text(
                s.supportStart,
                color = TayfColors.white,
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp).clip(RoundedCornerShape(16.dp))
                    .background(TayfColors.blue)
                    .clickable(enabled = !busy.value) {
                        // Set before the coroutine starts, so the next recomposition disables the
                        // button while the request is pending.
                        busy.value = true
                        scope.launch {
                            try {
                                val tid = Api.supportThreadId()
                                unavailable = false
                                // The first load runs before the id is stored, so the thread view
                                // appears with its messages or its load error already in place
                                // instead of showing the empty hint first.
                                initialSupportRefresh(tid, msgs, loadFailed)
                                threadId.value = tid
                            } catch (e: Exception) {
                                // Cancellation, such as when the screen leaves composition and the
                                // remembered scope is cancelled, is rethrown so it is not reported
                                // as the service being unavailable.
                                if (e is CancellationException) throw e
                                unavailable = true
                            } finally {
                                // Cleared on success, failure and cancellation alike, so the start
                                // button is enabled again in every case.
                                busy.value = false
                            }
                        }
                    }
                    .padding(14.dp)
                    .testTag("support-start"),
            )
        } else {
        // Takes all the height left after the header and the composer row, which keeps the input
        // at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val list = msgs.value
            // An empty list shows one centred line: the load error if the last load failed,
            // otherwise the hint for a new thread.
            if (list.isEmpty()) {
                Text(if (loadFailed.value) s.supportLoadError else s.supportEmptyHint,
                    color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.align(Alignment.Center).testTag("support-empty"))
            } else {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A failed refresh keeps the earlier messages, so the error is shown as a
                    // leading row above them rather than in their place.
                    if (loadFailed.value) item { Text(s.supportLoadError, color = Color(0xFFE57373)) }
                    val row = SupportMessageItem(list, s)
                    // Keys come from each message's id through ItemKeyAt, and the row lambda built
                    // by SupportMessageItem draws the entry at each index.
                    items(list.size, ItemKeyAt(list) { it.id }, ContentTypeAt(list, NullContentType)) { row(this, it) }
                }
            }
        }
        // This is part of the thread view, so a send failure can only be shown once a thread
        // exists.
        if (sendFailed.value) Text(s.sendFailed, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp).testTag("support-send-failed"))
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f).testTag("support-input"),
                placeholder = { Text(s.supportPlaceholder, color = TayfColors.muted) },
                maxLines = 4,
            )
            Spacer(Modifier.width(8.dp))
            // A blank draft such as "   " or a pending request disables sending and greys the
            // button.
            val canSend = draft.value.isNotBlank() && !busy.value
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(if (canSend) TayfColors.blue else TayfColors.line)
                    .clickable(enabled = canSend) {
                        // The draft is read before launching, so the coroutine sends what was in
                        // the box at tap time even if the text changes while the request runs.
                        val body = draft.value
                        busy.value = true
                        scope.launch { sendSupportMessage(body, threadId, draft, msgs, loadFailed, busy, sendFailed) }
                    }
                    .testTag("support-send"),
                contentAlignment = Alignment.Center,
            ) {
                Text("➤", color = TayfColors.white, fontSize = 16.sp)
            }
        }
        }
    }
}

/** Reloads thread [id]'s messages into [msgs]; a failure sets [loadFailed] and keeps the list. */
internal suspend fun supportScreenRefresh(
    msgs: MutableState<List<SupportMessage>>,
    loadFailed: MutableState<Boolean>,
    id: String,
) {
    try {
        // On success the stored list is replaced whole and the failure flag is cleared, which also
        // removes the error row.
        msgs.value = Api.supportMessages(id)
        loadFailed.value = false
    } catch (e: Exception) {
        // Rethrowing cancellation lets a cancelled caller stop instead of showing a load error.
        if (e is CancellationException) throw e
        loadFailed.value = true
    }
}
