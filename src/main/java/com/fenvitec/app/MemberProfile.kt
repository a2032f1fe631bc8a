/*
 * Holds a member's user id with optional display name and username.
 */
package com.fenvitec.app

data class MemberProfile(val userId: String, val displayName: String?, val username: String?)
