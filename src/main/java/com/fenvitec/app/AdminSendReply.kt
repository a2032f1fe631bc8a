/*
 * Posts a reply, clears the draft, then reloads the transcript; non-cancellation failures are
 * swallowed silently, and the sending flag is then reset.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun adminSendReply(
    openThread: SupportThreadSummary,
    body: String,
    draft: MutableState<String>,
    msgs: MutableState<List<SupportMessage>>,
    sending: MutableState<Boolean>,
) {
    try {
        Api.supportReply(openThread.id, body)
        // Cleared only after the post returns, so a failed send keeps the typed text.
        draft.value = ""
        // Re-pull the transcript after the reply.
        try {
            msgs.value = Api.supportMessages(openThread.id)
        } catch (e: Exception) {
            // A failed reload keeps the old transcript even though the reply was posted.
            if (e is CancellationException) throw e
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
    }
    sending.value = false
}
