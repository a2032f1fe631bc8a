/*
 * Leaves the given outing by passing its id to Api.outingLeave when invoked.
 */
package com.fenvitec.app

internal class OutingLeaveAction(private val outing: Outing) : suspend () -> Unit {
    override suspend operator fun invoke() {
        Api.outingLeave(outing.id)
    }
}
