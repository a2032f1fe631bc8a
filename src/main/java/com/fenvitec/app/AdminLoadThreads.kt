package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Delegates to loadThreads, which fills the list or sets the error flag.
 */
suspend fun adminLoadThreads(
    threads: MutableState<List<SupportThreadSummary>>,
    threadsError: MutableState<Boolean>,
) {
    loadThreads(threads, threadsError)
}

/** Loads every support thread into [threads]; a failure sets [threadsError] and keeps the list. */
suspend fun loadThreads(
    threads: MutableState<List<SupportThreadSummary>>,
    threadsError: MutableState<Boolean>,
) {
    try {
        threads.value = Api.supportAllThreads()
        threadsError.value = false
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        threadsError.value = true
    }
}
