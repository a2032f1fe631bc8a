package com.fenvitec.app

/**
 * Holder for the provider of "try an idea" suggestions.
 */
object Suggestions {
    /** Supplies the current list of suggestions; empty by default. */
    @Volatile
    var source: () -> List<Suggestion> = { emptyList() }
}
