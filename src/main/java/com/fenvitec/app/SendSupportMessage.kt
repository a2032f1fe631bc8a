package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Send the draft message, then reload the thread. */
suspend fun sendSupportMessage(
    body: String,
    threadId: MutableState<String?>,
    draft: MutableState<String>,
    msgs: MutableState<List<SupportMessage>>,
    loadFailed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        Api.supportSend(threadId.value!!, body)
        // Cleared only once the send succeeds, so a failed send keeps the text.
        draft.value = ""
        supportScreenRefresh(msgs, loadFailed, threadId.value!!)
    } catch (e: Exception) {
        // Rethrow cancellation; other failures are swallowed.
        if (e is CancellationException) throw e
    }
    busy.value = false
}
