/*
 * Orders outings by ascending startsAt using compareValues, which ranks null first.
 */
package com.fenvitec.app

class DiscoverSortedByStartsAt : Comparator<Outing> {
    override fun compare(o1: Outing, o2: Outing): Int = compareValues(o1.startsAt, o2.startsAt)
}
