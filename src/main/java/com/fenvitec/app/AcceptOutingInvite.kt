/*
 * Answers one outing invite with true, then refreshes the three invite-sheet states.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Accept an outing invite. On success, reload the sheet. */
internal suspend fun acceptOutingInvite(
    inv: OutingInvite,
    invites: MutableState<List<Pair<GroupInvite, String>>>,
    outingInvites: MutableState<List<Pair<OutingInvite, String>>>,
    latest: MutableState<List<Pair<Group, Message>>>,
) {
    try {
        Api.outingAnswer(inv.id, true)
        invitesSheetReload(invites, outingInvites, latest)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other failures are dropped, and a
        // failed answer skips the reload.
        if (e is CancellationException) throw e
    }
}
