package com.fenvitec.app

import androidx.compose.runtime.MutableState

/** Reloads the messages of the support thread with the given id. */
internal suspend fun initialSupportRefresh(
    id: String,
    msgs: MutableState<List<SupportMessage>>,
    loadFailed: MutableState<Boolean>,
) {
    // The id goes last in supportScreenRefresh, unlike this function's order.
    supportScreenRefresh(msgs, loadFailed, id)
}
