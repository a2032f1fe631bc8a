/*
 * Toggles one outing in a single-id expanded state: tapping the open outing collapses it, and
 * tapping any other replaces it, so at most one is open.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState

class DiscoverOutingToggle(
    private val o: Outing,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == o.id) null else o.id
    }
}
