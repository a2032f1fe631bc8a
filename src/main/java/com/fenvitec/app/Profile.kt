package com.fenvitec.app

/** The local profile. */
data class Profile(val displayName: String, val username: String, val gender: String, val exists: Boolean)
