package com.fenvitec.app

import androidx.compose.runtime.MutableState

suspend fun reloadDiscoverOutings2(
    outings: MutableState<List<Outing>>,
    joined: MutableState<Set<String>>,
    err: MutableState<Boolean>,
) {
    // Same delegation as reloadDiscoverOutings1; both call discoverScreenReload with identical
    // arguments.
    discoverScreenReload(outings, joined, err)
}
