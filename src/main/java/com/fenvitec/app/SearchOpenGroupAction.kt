/*
 * Opens a direct-message chat with a username search hit by asking Api.openDm for a room id, then
 * handing a new Group to onOpenGroup.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchOpenGroupAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val hit: UsernameHit,
    private val onOpenGroup: (Group) -> Unit,
    private val err: MutableState<Boolean>
) : (() -> Unit) {
    override operator fun invoke() {
        // Taps are ignored while a request is still running.
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val rid = Api.openDm(hit.id)
                // The title falls back to "@" plus the username when there is no display name.
                onOpenGroup(Group(rid, hit.displayName ?: "@${hit.username}", "", false, null, null, "", "dm"))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                err.value = true
            }
            // This reset is skipped on cancellation, because the rethrow leaves the block first.
            busy.value = false
        }
    }
}
