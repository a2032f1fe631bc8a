package com.fenvitec.app

/** One message in a support conversation. */
data class SupportMessage(val id: String, val sender: String, val body: String, val createdAt: String)
