package com.fenvitec.app

import androidx.compose.runtime.MutableState

/**
 * Delegates to loadThreads, which fills the list or sets the error flag.
 */
suspend fun adminLoadThreads(
    threads: MutableState<List<SupportThreadSummary>>,
    threadsError: MutableState<Boolean>,
) {
    loadThreads(threads, threadsError)
}
