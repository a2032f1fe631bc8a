/*
 * Holds one message in a group, with an optional id it replies to.
 */
package com.fenvitec.app

data class Message(
    val id: String,
    val groupId: String,
    val senderId: String,
    val body: String,
    val createdAt: String,
    val replyTo: String? = null,
)
