package com.fenvitec.app

import androidx.compose.runtime.MutableState

suspend fun retryDiscoverOutings(
    outings: MutableState<List<Outing>>,
    joined: MutableState<Set<String>>,
    err: MutableState<Boolean>,
) {
    // Same delegation as loadDiscoverOutings; both call discoverScreenReload with identical
    // arguments.
    discoverScreenReload(outings, joined, err)
}
