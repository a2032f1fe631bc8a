/*
 * Renders the element at a lazy-list index as a SuggestionCard, passing the ar flag through.
 */
package com.fenvitec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.DiscoverSuggestionItem(
    index: Int,
    items: List<Any?>,
    s: Strings,
) {
    // The cast throws if the element is not a Suggestion.
    val suggestion = items[index] as Suggestion
    SuggestionCard(s = suggestion, ar = s.ar)
}
