/*
 * Immutable group record with nullable description and avatarUrl; createdAt and kind take their
 * defaults when omitted.
 */
package com.fenvitec.app

data class Group(
    val id: String,
    val name: String,
    val ownerId: String,
    val sendLocked: Boolean,
    val description: String?,
    val avatarUrl: String?,
    val createdAt: String = "",
    val kind: String = "group",
)
