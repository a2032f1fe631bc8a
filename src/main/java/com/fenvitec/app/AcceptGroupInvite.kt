package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Join a group by answering its pending invite. On success, reload the sheet. */
internal suspend fun acceptGroupInvite(
    inv: GroupInvite,
    invites: MutableState<List<Pair<GroupInvite, String>>>,
    outingInvites: MutableState<List<Pair<OutingInvite, String>>>,
    latest: MutableState<List<Pair<Group, Message>>>,
) {
    // A failed answer skips the reload and leaves the sheet's lists as they were.
    try {
        Api.answerGroupInvite(inv.id, true)
        invitesSheetReload(invites, outingInvites, latest)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other errors are dropped.
        if (e is CancellationException) throw e
    }
}
