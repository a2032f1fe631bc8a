package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Revokes the invite [token], creates a new one for the group and stores it in [inviteToken]. */
internal suspend fun regenerateInviteLink(
    token: String,
    group: MutableState<Group>,
    inviteToken: MutableState<String?>,
    error: MutableState<String?>,
    inviteBusy: MutableState<Boolean>,
) {
    try {
        Api.revokeLinkInvite(token)
        inviteToken.value = Api.createLinkInvite(group.value.id)
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation working; inviteBusy is still reset below.
        if (e is CancellationException) throw e
        error.value = serverMessage(e).take(120)
        // The revoke may already have succeeded, so no old token is kept.
        inviteToken.value = null
    } finally {
        inviteBusy.value = false
    }
}
