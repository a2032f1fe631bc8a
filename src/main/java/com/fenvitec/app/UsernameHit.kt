package com.fenvitec.app

/** Search result row. */
data class UsernameHit(
    val id: String,
    val username: String,
    val displayName: String?,
)
