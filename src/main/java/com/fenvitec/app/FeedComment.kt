package com.fenvitec.app

// A feed comment, reply or poll comment.
data class FeedComment(
    val id: String,
    val author: String,
    val official: Boolean,
    val body: String,
    val replyTo: String? = null,
    val nested: Boolean = false,
    val pollQ: String? = null,
    val pollOpts: List<String> = emptyList(),
)
