package com.fenvitec.app

/** A support thread plus its last-message preview. */
data class SupportThreadSummary(
    val id: String,
    val userId: String,
    val createdAt: String,
    val lastBody: String,
    val lastSender: String,
    val lastAt: String,
)
