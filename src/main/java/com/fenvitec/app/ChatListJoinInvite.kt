package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun chatListJoinInvite(
    tok: String,
    uid: String,
    strings: Strings,
    onOpen: (Group) -> Unit,
    groups: MutableState<List<Group>?>,
    previews: MutableState<Map<String, Message>>,
    err: MutableState<Boolean>,
    info: LinkInviteInfo,
    joinTok: MutableState<String?>,
    joinNotice: MutableState<String?>,
    joinInvalid: MutableState<Boolean>,
    joinBusy: MutableState<Boolean>,
) {
    try {
        Api.joinLinkInvite(tok)
        // Stop if the signed-in user changed while joining.
        if (Supa.session?.userId != uid) return
        reload(groups, previews, err)
        val group = Api.groups().firstOrNull { it.id == info.groupId }
        joinTok.value = null
        joinNotice.value = strings.joinedNotice
        // Check the user again, since the reload and group fetch suspend and the session may
        // change meanwhile.
        if (group != null && Supa.session?.userId == uid) onOpen(group)
    } catch (e: Exception) {
        // Rethrow cancellation so a cancelled join is not reported as an invalid invite.
        if (e is CancellationException) throw e
        joinInvalid.value = true
    } finally {
        // Also on the early return and on cancellation, so the join UI never stays busy.
        joinBusy.value = false
    }
}
