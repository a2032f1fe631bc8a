/*
 * Immutable invite record pairing an invite id with a groupId, compared by value.
 */
package com.fenvitec.app

data class GroupInvite(val id: String, val groupId: String)
