package com.fenvitec.app

/** Preview of a joinable group opened from a group-link invite. */
data class LinkInviteInfo(
    val groupId: String,
    val groupName: String,
    val memberCount: Int,
    val alreadyMember: Boolean,
)
