package com.fenvitec.app

import androidx.compose.runtime.MutableState

/**
 * Sets busy for the duration of the stats load and clears it once loadStats returns.
 */
suspend fun adminStatsRefresh(
    busy: MutableState<Boolean>,
    stats: MutableState<AdminStats>,
    statsError: MutableState<Boolean>,
) {
    busy.value = true
    loadStats(stats, statsError)
    busy.value = false
}
