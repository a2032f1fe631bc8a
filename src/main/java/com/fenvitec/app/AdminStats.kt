/*
 * Holds the counts an admin sees: users, groups, outings, pending invites and support threads.
 */
package com.fenvitec.app

data class AdminStats(
    val users: Int, val groups: Int, val outingsTotal: Int, val outingsPending: Int,
    val groupInvitesPending: Int, val outingInvitesPending: Int,
    val supportThreads: Int, val supportWaitingReply: Int,
)
