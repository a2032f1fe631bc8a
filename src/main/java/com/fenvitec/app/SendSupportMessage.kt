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
    sendFailed: MutableState<Boolean>,
) {
    try {
        Api.supportSend(threadId.value!!, body)
        // Cleared only once the send succeeds, so a failed send keeps the text.
        draft.value = ""
        sendFailed.value = false
        supportScreenRefresh(msgs, loadFailed, threadId.value!!)
    } catch (e: Exception) {
        // Rethrow cancellation; other failures mark the send as failed.
        if (e is CancellationException) throw e
        sendFailed.value = true
    } finally {
        busy.value = false
    }
}
