package com.fenvitec.app

import org.json.JSONObject

/**
 * Queue entry, serialised to and from JSON. `status` is mutable; a blank
 * `reply_to` is read back as no reply reference.
 */
data class PendingMsg(val id: String, val gid: String, val body: String,
                      val createdAt: String, var status: String,
                      val replyTo: String? = null) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("gid", gid)
        .put("body", body).put("created_at", createdAt).put("status", status).apply {
            // reply_to is left out when null, and fromJson reads a blank value back as null, so a
            // missing and a blank reference load the same.
            if (replyTo != null) put("reply_to", replyTo) }

    companion object {
        fun fromJson(o: JSONObject) = PendingMsg(o.str("id"), o.str("gid"), o.str("body"),
            o.str("created_at"), o.str("status", "error"),
            o.str("reply_to").ifBlank { null })
    }
}
