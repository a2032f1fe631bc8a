/*
 * Orders support thread summaries by lastAt, with the newest first.
 */
package com.fenvitec.app

import kotlin.comparisons.compareValues

/** Newest activity first. */
private class SupportThreadLastAtComparator : Comparator<SupportThreadSummary> {
    /**
     * Passing b before a reverses the natural order, and compareValues ranks null lowest, so any
     * null lastAt sorts last.
     */
    override fun compare(a: SupportThreadSummary, b: SupportThreadSummary) =
        compareValues(b.lastAt, a.lastAt)
}
