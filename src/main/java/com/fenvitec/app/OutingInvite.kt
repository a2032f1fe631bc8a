/*
 * Links a user to an outing by id, along with an initiator value.
 */
package com.fenvitec.app

data class OutingInvite(val id: String, val outingId: String, val userId: String, val initiator: String)
