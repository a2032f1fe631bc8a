/*
 * Loads one thread's messages into shared state; a non-cancellation failure empties the list and
 * raises the error flag, and the error flag is never reset here.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun adminLoadMessages(
    thread: SupportThreadSummary,
    msgs: MutableState<List<SupportMessage>>,
    msgsError: MutableState<Boolean>,
    msgsLoading: MutableState<Boolean>,
) {
    runCatching { msgs.value = Api.supportMessages(thread.id) }
        .onFailure { e ->
            // Cancellation must keep propagating.
            if (e is CancellationException) throw e
            msgs.value = emptyList()
            msgsError.value = true
        }
    // Runs after success or a swallowed failure, but a rethrown cancellation skips it and leaves
    // loading set.
    msgsLoading.value = false
}
