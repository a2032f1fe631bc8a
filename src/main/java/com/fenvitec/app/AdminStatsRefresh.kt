/*
 * Refreshes owner statistics into shared state, with a busy flag raised around the load; on
 * failure the previous stats stay and the error flag is set.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun adminStatsRefresh(
    busy: MutableState<Boolean>,
    stats: MutableState<AdminStats>,
    statsError: MutableState<Boolean>,
) {
    busy.value = true
    loadStats(stats, statsError)
    // A cancellation rethrown from loadStats skips this line, so busy stays true.
    busy.value = false
}

/** Loads the owner counts into [stats]; a failure sets [statsError], which shows ownerNotAvailable. */
suspend fun loadStats(
    stats: MutableState<AdminStats>,
    statsError: MutableState<Boolean>,
) {
    try {
        stats.value = Api.ownerAdminStats()
        // Reset on success so an earlier failure stops being shown.
        statsError.value = false
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        statsError.value = true
    }
}
