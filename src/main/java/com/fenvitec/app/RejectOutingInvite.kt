/*
 * Answers one outing invite with false, then refreshes the three invite-sheet states.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Decline an outing invite. On success, reload the sheet. */
internal suspend fun rejectOutingInvite(
    inv: OutingInvite,
    invites: MutableState<List<Pair<GroupInvite, String>>>,
    outingInvites: MutableState<List<Pair<OutingInvite, String>>>,
    latest: MutableState<List<Pair<Group, Message>>>,
) {
    try {
        Api.outingAnswer(inv.id, false)
        // Runs only after the answer call returns, so the reloaded lists reflect the decline.
        invitesSheetReload(invites, outingInvites, latest)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other failures are dropped.
        if (e is CancellationException) throw e
    }
}
