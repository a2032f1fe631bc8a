/*
 * Shows the owner dashboard: a grid of aggregate counts and a list of support threads, or a single
 * open thread with a reply box. All screen state lives in remembered variables, so it lasts only
 * while this composable stays in composition. The counts are fetched first and the thread list
 * right after, and both loads drop their result if the signed-in user changed while the request
 * ran. The openThread variable chooses between the dashboard and the conversation view. Opening a
 * thread fetches its messages, and sending a reply posts it and then reloads that thread's
 * messages.
 */
package com.fenvitec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Owner dashboard: aggregate counts plus the support-thread inbox. Tapping a thread opens
 * its messages with a reply box.
 */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    // All visible text comes from s, apart from the arrow glyphs and the send and refresh symbols.
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // There are three states: null with failed false shows the loading text, failed true shows the
    // error, and a non-null value shows the grid.
    var stats by remember { mutableStateOf<AdminStats?>(null) }
    var failed by remember { mutableStateOf(false) }       // stats could not be loaded; shows ownerNotAvailable
    // While true, the refresh row is disabled, so a second tap cannot start an overlapping stats
    // load.
    var refreshing by remember { mutableStateOf(false) }
    // Null means the list has not loaded yet and shows loading text. An empty list means it loaded
    // with no threads and shows noSupportThreads.
    var threads by remember { mutableStateOf<List<SupportThreadSummary>?>(null) }
    var threadsFailed by remember { mutableStateOf(false) }
    // Which support thread is open; null = the conversation list.
    var openThread by remember { mutableStateOf<SupportThreadSummary?>(null) }
    // Holds the messages of openThread only, and is cleared each time a thread is opened so the
    // previous thread's messages never flash.
    var adminMessages by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    var messagesFailed by remember { mutableStateOf(false) }
    // Only chooses which placeholder text appears while adminMessages is empty. It has no effect
    // once messages are shown.
    var messagesLoading by remember { mutableStateOf(false) }
    var adminInput by remember { mutableStateOf("") }
    // Keeps the send button disabled from the tap until the reply and reload finish, which stops a
    // double-sent reply.
    var adminSending by remember { mutableStateOf(false) }
    // Cleared at the start of each send and whenever a thread is opened.
    var replyError by remember { mutableStateOf<String?>(null) }

    // Results are dropped if the signed-in user changed while the request was running.
    suspend fun loadStats() {
        // The user id is captured before the request and compared afterwards. If user A signs out
        // and user B signs in mid-request, A's counts are discarded. With no session at either
        // point, null equals null and the result is kept.
        val uid = Supa.session?.userId
        try {
            val fetched = Api.ownerAdminStats()
            if (Supa.session?.userId != uid) return
            stats = fetched
            failed = false
        } catch (e: Exception) {
            // Kotlin's CancellationException is an Exception, so without this rethrow, leaving the
            // screen would be caught here and shown as a load failure instead of cancelling the
            // coroutine.
            if (e is CancellationException) throw e
            if (Supa.session?.userId == uid) {
                // Old counts are cleared so that no stale numbers remain once the error is shown.
                stats = null
                failed = true
            }
        }
    }

    suspend fun loadThreads() {
        val uid = Supa.session?.userId
        try {
            val fetched = Api.supportAllThreads()
            if (Supa.session?.userId != uid) return
            threads = fetched
            threadsFailed = false
        } catch (e: Exception) {
            // The same cancellation rethrow as in loadStats.
            if (e is CancellationException) throw e
            // Unlike loadStats, a failure keeps the last thread list. The list stays hidden
            // because threadsFailed is checked first, until a later successful load resets the
            // flag.
            if (Supa.session?.userId == uid) {
                threadsFailed = true
            }
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. The two loads run
    // one after the other in one coroutine, so the thread list is requested only after the counts
    // call has finished. Only the counts load is wrapped in refreshing.
    LaunchedEffect(Unit) {
        refreshing = true
        loadStats()
        refreshing = false
        loadThreads()
    }

    Column(Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // In right-to-left layouts the glyph is flipped so the back arrow still points toward
            // the start edge.
            val rtlBack = LocalLayoutDirection.current == LayoutDirection.Rtl
            Text(
                if (rtlBack) "›" else "‹",
                modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(6.dp).testTag("admin-back"),
                color = TayfColors.blue,
                fontSize = 26.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(s.ownerDashboard, color = TayfColors.white, style = MaterialTheme.typography.titleLarge)
        }
        Text(s.ownerDashboardSubtitle, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 6.dp))

        if (openThread != null) {
            // The admin is viewing one conversation: the counts menu is replaced by the thread and a reply box.
            val thread = openThread!!
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(TayfColors.panel).border(1.dp, TayfColors.line, RoundedCornerShape(16.dp))
                    .clickable {
                        // Returning to the list reloads the threads, so the waiting or answered
                        // status reflects any reply just sent.
                        openThread = null
                        scope.launch { loadThreads() }
                    }
                    .padding(12.dp)
                    .testTag("admin-thread-back"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                Text(if (rtl) "›" else "‹", modifier = Modifier.padding(6.dp), color = TayfColors.blue, fontSize = 18.sp)
                Spacer(Modifier.weight(1f))
                Text(s.backToConversations, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the message area all the leftover height, which keeps the reply row
            // pinned at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black)) {
                DoodleBackground(Modifier.fillMaxSize())
                // While empty, the placeholder is chosen in this order: the load error, then
                // loading, then empty conversation.
                if (adminMessages.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            if (messagesFailed) s.supportLoadFailed else if (messagesLoading) s.loadingDots else s.emptyConversation,
                            modifier = Modifier.testTag(
                                if (messagesFailed) "admin-msgs-error" else if (messagesLoading) "admin-msgs-loading" else "admin-msgs-empty"
                            ),
                            color = if (messagesFailed) Color(0xFFE57373) else TayfColors.muted, // TODO theme(hue:red): destructive/error
                        )
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying on message id keeps each row's identity stable when the list is
                        // replaced after a reply.
                        items(adminMessages, key = { it.id }) { m ->
                            val fromUser = m.sender == "user"
                            Box(
                                Modifier.fillMaxWidth(),
                                contentAlignment = if (fromUser) Alignment.CenterStart else Alignment.CenterEnd,
                            ) {
                                Text(
                                    m.body.ifBlank { s.emptyConversation },
                                    color = TayfColors.white,
                                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                                        .background(if (fromUser) TayfColors.panel else TayfColors.blue)
                                        .padding(10.dp),
                                )
                            }
                        }
                    }
                }
            }
            replyError?.let {
                Text(it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium, // TODO theme(hue:red): destructive/error
                    modifier = Modifier.padding(top = 8.dp).testTag("admin-reply-error"))
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = adminInput,
                    onValueChange = { adminInput = it },
                    modifier = Modifier.weight(1f).testTag("admin-reply-input"),
                    placeholder = { Text(s.supportReplyPlaceholder, color = TayfColors.muted) },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // A whitespace-only input counts as blank, so it cannot be sent.
                val canSend = adminInput.isNotBlank() && !adminSending
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .background(if (canSend) TayfColors.blue else TayfColors.line)
                        .clickable(enabled = canSend) {
                            // The text is copied before launching, so anything typed while the
                            // request runs is not part of the sent reply.
                            val body = adminInput
                            adminSending = true
                            replyError = null
                            scope.launch {
                                // Records how far the send got. If supportReply throws, sent is
                                // still false, sendFailed is shown and the typed text stays. If
                                // the reply succeeds but supportMessages throws, sent is true,
                                // supportLoadFailed is shown and the box is already cleared.
                                var sent = false
                                try {
                                    Api.supportReply(thread.id, body)
                                    sent = true
                                    // The box is cleared only after the reply call returns, and the
                                    // box and messages are only touched while this thread is still
                                    // the open one.
                                    if (openThread == thread) adminInput = ""
                                    val fetched = Api.supportMessages(thread.id)
                                    // Replaces the whole list with the server's copy, so the new
                                    // reply appears only after this reload and is never added
                                    // locally.
                                    if (openThread == thread) adminMessages = fetched
                                } catch (ce: CancellationException) {
                                    throw ce
                                } catch (_: Exception) {
                                    // A failed reply leaves the typed text in the box; a failed
                                    // reload after a sent reply says the messages did not load.
                                    if (openThread == thread) replyError = if (sent) s.supportLoadFailed else s.sendFailed
                                } finally {
                                    // Reset without checking the open thread, so the button
                                    // becomes usable again even if the admin switched threads
                                    // mid-send.
                                    adminSending = false
                                }
                            }
                        }
                        .testTag("admin-reply-send"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("➤", color = TayfColors.white, fontSize = 16.sp)
                }
            }
        } else {
        // The dashboard branch scrolls and takes the height left under the header.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // The error takes precedence over loading. A failed load nulls stats, so the grid cannot
        // show with the error.
        if (failed) {
            Text(s.ownerNotAvailable,
                color = Color(0xFFE57373), // TODO theme(hue:red): destructive/error
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 10.dp).testTag("admin-unavailable"))
        } else if (stats == null) {
            Text(s.loadingDots, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 10.dp))
        } else {
            val st = stats!!
            // The order of this list sets the tile order: left to right, then top to bottom.
            val rows = listOf(
                s.statAccounts to st.users,
                s.statGroups to st.groups,
                s.statOutings to st.outingsTotal,
                s.statOutingsPending to st.outingsPending,
                s.statGroupInvites to st.groupInvitesPending,
                s.statOutingInvites to st.outingInvitesPending,
                s.statSupportThreads to st.supportThreads,
                s.statSupportWaiting to st.supportWaitingReply,
            )
            rows.chunked(2).forEach { two ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    two.forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f).padding(vertical = 5.dp).clip(RoundedCornerShape(16.dp))
                                .glassSurface(RoundedCornerShape(16.dp)).padding(14.dp),
                        ) {
                            Text(value.toString(), color = TayfColors.white, style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold)
                            Text(label, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (two.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Refresh (re-fetch the aggregate counts).
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TayfColors.panel)
                .border(1.dp, TayfColors.line, RoundedCornerShape(16.dp))
                .clickable(enabled = !refreshing) {
                    // Refresh reloads only the counts. The thread list is reloaded when returning
                    // from an open thread.
                    scope.launch {
                        refreshing = true
                        loadStats()
                        refreshing = false
                    }
                }
                .padding(14.dp)
                .testTag("admin-refresh"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("↻", color = TayfColors.blue, fontSize = 16.sp, modifier = Modifier.padding(6.dp))
            Spacer(Modifier.weight(1f))
            Text(s.refreshNumbers, color = TayfColors.white, style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.height(14.dp))
        // Support threads: tap one to open it and reply.
        Text(s.statSupportThreads, color = TayfColors.white, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        if (threadsFailed) {
            Text(s.supportLoadFailed,
                color = Color(0xFFE57373), // TODO theme(hue:red): destructive/error
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 8.dp).testTag("admin-threads-error"))
        } else if (threads == null) {
            // Shown until the first thread load succeeds or fails.
            Text(s.loadingDots, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            val list = threads!!
            // Loaded but empty, as opposed to the null still-loading state above.
            if (list.isEmpty()) {
                Text(s.noSupportThreads, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 8.dp))
            } else {
                list.forEach { ts ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp))
                            .glassSurface(RoundedCornerShape(16.dp))
                            .clickable {
                                // Every per-thread state is reset before the fetch, so the
                                // previous thread's input, messages, errors and reply error never
                                // show on the newly opened one. Setting messagesLoading makes the
                                // empty box read as loading.
                                openThread = ts
                                adminInput = ""
                                adminMessages = emptyList()
                                messagesFailed = false
                                messagesLoading = true
                                replyError = null
                                scope.launch {
                                    try {
                                        // Unlike the counts and the thread list, this result is
                                        // not checked against the signed-in user. A late answer
                                        // for a thread that is no longer open is dropped.
                                        val fetched = Api.supportMessages(ts.id)
                                        if (openThread == ts) adminMessages = fetched
                                    } catch (ce: CancellationException) {
                                        throw ce
                                    } catch (_: Exception) {
                                        // The error flag is set only if this thread is still open,
                                        // so a late failure cannot mark a different thread's view
                                        // as failed.
                                        if (openThread == ts) messagesFailed = true
                                    } finally {
                                        // If another thread was opened meanwhile, its own click
                                        // already set messagesLoading, so this finally leaves it
                                        // alone.
                                        if (openThread == ts) messagesLoading = false
                                    }
                                }
                            }
                            .padding(14.dp)
                            .testTag("admin-thread-${ts.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The thread's last turn was the user's, so it still needs a reply.
                            val statusText = if (ts.lastSender == "user") s.waitingReply else s.answeredLabel
                            Text(statusText, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold)
                            // The preview is cut to 60 characters and then drawn on one line with
                            // an ellipsis. The blank check runs after the cut, so a body made only
                            // of whitespace shows the empty-conversation text.
                            val preview = ts.lastBody.take(60)
                            Text(if (preview.isBlank()) s.emptyConversation else preview,
                                color = TayfColors.muted, style = MaterialTheme.typography.bodySmall,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                        // The chevron points toward the end edge and is flipped in right-to-left
                        // layouts.
                        Text(if (rtl) "‹" else "›", modifier = Modifier.padding(6.dp),
                            color = TayfColors.muted, fontSize = 18.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        }
        }
    }
}
