/*
 * Loads the discover outings by passing all three states unchanged to discoverScreenReload.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState

suspend fun loadDiscoverOutings(
    outings: MutableState<List<Outing>>,
    joined: MutableState<Set<String>>,
    err: MutableState<Boolean>,
) {
    discoverScreenReload(outings, joined, err)
}
