package com.fenvitec.app

import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend calls for outings, accounts, groups, messaging and support,
 * made through PostgREST selects, mutations and RPCs.
 */
object Api {
    // ── Outing reads ──

    /** Upcoming outing proposals, soonest first. */
    suspend fun outings(): List<Outing> {
        val rows = Supa.select("outing_proposals?select=id,organizer_id,title,section,budget_egp,starts_at,capacity,status,city,cover&order=starts_at.asc&limit=100")
        return rows.rows(context = "outings") {
            Outing(
                str(it, "id"), str(it, "title"), str(it, "section"),
                // a missing budget stays null rather than 0
                if (hasValue(it, "budget_egp")) dbl(it, "budget_egp") else null,
                str(it, "starts_at"), int(it, "capacity"),
                str(it, "status"), str(it, "organizer_id"), str(it, "city"),
                // cover may be absent; fall back to empty
                if (hasValue(it, "cover")) str(it, "cover") else "")
        }
    }

    /** Ids of the outings the signed-in user has joined; empty when signed out. */
    suspend fun myOutingMemberships(): Set<String> {
        return Supa.select("outing_participants?select=outing_id,user_id&user_id=eq.${Supa.session?.userId ?: return emptySet()}&limit=100")
            .rows(context = "outing memberships") { str(it, "outing_id") }
            .filter { it.isNotBlank() }.toHashSet()
    }

    /** Pending outing invitations, newest first. */
    suspend fun outingInvites(): List<OutingInvite> =
        Supa.select("outing_invitations?select=id,outing_id,user_id,initiator,status&status=eq.pending&order=created_at.desc&limit=100")
            .rows(context = "outing invites") {
                OutingInvite(str(it, "id"), str(it, "outing_id"),
                    str(it, "user_id"), str(it, "initiator"))
            }

    // ── Accounts ──

    /** The caller's own account_profiles row; `exists` is false when there is none. */
    suspend fun myProfile(): Profile {
        val uid = Supa.session?.userId ?: throw ApiException(401, "no session")
        val rows = Supa.select("account_profiles?select=display_name,username,gender&id=eq.$uid&limit=1")
        if (rows.length() == 0) return Profile("", "", "", false)
        val r = rows.obj(0) ?: return Profile("", "", "", false)
        return Profile(str(r, "display_name"), str(r, "username"), str(r, "gender"), true)
    }

    /**
     * Saves the caller's display name (and gender, when given): PATCHes the
     * existing row, or POSTs a new one when none exists yet.
     */
    suspend fun saveDisplayName(name: String, gender: String, exists: Boolean) {
        val uid = Supa.session?.userId ?: throw ApiException(401, "no session")
        val body = JSONObject().put("display_name", name.trim()).also { if (gender.isNotBlank()) it.put("gender", gender) }
        if (exists) Supa.mutate("PATCH", "account_profiles?id=eq.$uid", body)
        else Supa.mutate("POST", "account_profiles", body.put("id", uid))
    }

    /** True when no account_profiles row matches the handle. */
    suspend fun usernameAvailable(handle: String): Boolean {
        val uid = Supa.session?.userId ?: throw ApiException(401, "no session")
        // `\`, `%` and `_` are escaped with a backslash so they match only themselves, sent percent-encoded.
        val like = handle.replace(Regex("[\\\\%_]")) { "%5C%" + "%02X".format(it.value[0].code) }
        val rows = Supa.select("account_profiles?select=id&username=ilike.$like&id=neq.$uid&limit=1")
        return rows.length() == 0
    }

    /** Sets the caller's public username through the set_username RPC. */
    suspend fun setUsername(handle: String) {
        Supa.rpc("set_username", JSONObject().put("new_username", handle))
    }

    // ── Outing mutations ──

    suspend fun outingInvite(target: String, recipient: String) {
        Supa.rpc("outing_invite", JSONObject().put("target", target).put("recipient", recipient))
    }

    suspend fun outingAnswer(invitation: String, accept: Boolean) {
        Supa.rpc("outing_answer", JSONObject().put("invitation", invitation).put("accept", accept))
    }

    /** Cancels a pending outing invitation. */
    suspend fun outingCancelInvitation(invitation: String) {
        Supa.rpc("outing_cancel_invitation", JSONObject().put("invitation", invitation))
    }

    /** Leaves an outing the caller has joined. */
    suspend fun outingLeave(target: String) {
        Supa.rpc("outing_leave", JSONObject().put("target", target))
    }

    /** Cancels an outing. */
    suspend fun outingCancel(target: String) {
        Supa.rpc("outing_cancel", JSONObject().put("target", target))
    }

    // ── Groups ──

    /** All of the caller's groups, fetched page by page. */
    suspend fun groups(): List<Group> {
        val out = mutableListOf<Group>()
        var beforeCreatedAt: String? = null
        var beforeId: String? = null
        var guard = 0
        do {
            val page = groupsPage(beforeCreatedAt, beforeId)
            out += page
            if (page.size < 50) break
            beforeCreatedAt = page.last().createdAt
            beforeId = page.last().id
            if (++guard >= 100) throw Exception("pagination did not terminate")
        } while (true)
        return out
    }

    /** Blank description/avatar become null; a blank kind becomes "group". */
    private fun rowToGroup(o: JSONObject): Group = Group(str(o, "id"), str(o, "name"),
        str(o, "owner_id"), bool(o, "send_locked"),
        str(o, "description").takeIf { it.isNotBlank() },
        str(o, "avatar_url").takeIf { it.isNotBlank() },
        str(o, "created_at"),
        str(o, "kind").ifBlank { "group" })

    suspend fun groupsPage(beforeCreatedAt: String? = null, beforeId: String? = null,
            limit: Int = 50): List<Group> {
        val body = JSONObject().put("p_limit", limit)
        if (beforeCreatedAt != null && beforeId != null)
            body.put("p_before_created_at", beforeCreatedAt).put("p_before_id", beforeId)
        val arr = JSONArray(Supa.rpc("social_my_groups", body))
        return arr.rows(context = "groups") { rowToGroup(it) }
    }

    /** Latest message per group id; the first row seen for a group wins. */
    suspend fun previews(ids: List<String>): Map<String, Message> {
        if (ids.isEmpty()) return emptyMap()
        val arr = JSONArray(Supa.rpc("social_latest_messages",
            JSONObject().put("gids", JSONArray().apply { ids.forEach { put(it) } })))
        val rows = LinkedHashMap<String, Message>()
        for (i in 0 until arr.length()) {
            val r = arr.obj(i) ?: continue
            val gid = str(r, "group_id")
            if (gid.isBlank() || rows.containsKey(gid)) continue
            rows[gid] = Message(str(r, "id"), gid, str(r, "sender_id"),
                str(r, "body"), str(r, "created_at"))
        }
        return rows
    }

    /** Username search through the social_search_usernames RPC. */
    suspend fun searchUsernames(query: String): List<UsernameHit> {
        val body = JSONObject().put("p_query", query.trim())
        val arr = JSONArray(Supa.rpc("social_search_usernames", body))
        return arr.rows(context = "username hits") {
            UsernameHit(str(it, "id"), str(it, "username"),
                str(it, "display_name").takeIf { n -> n.isNotBlank() })
        }
    }

    /** Opens (or reuses) a direct-message group with the recipient; returns its id. */
    suspend fun openDm(recipient: String): String {
        val body = JSONObject().put("p_recipient", recipient)
        return Supa.rpc("social_open_dm", body).trim().removeSurrounding("\"")
    }

    /** Display names and usernames of a group's members. */
    suspend fun memberProfiles(groupId: String): List<MemberProfile> {
        val body = JSONObject().put("p_group", groupId)
        val arr = JSONArray(Supa.rpc("group_member_profiles", body))
        return arr.rows(context = "member profiles") {
            MemberProfile(str(it, "user_id"),
                str(it, "display_name").takeIf { s -> s.isNotBlank() },
                str(it, "username").takeIf { u -> u.isNotBlank() })
        }
    }

    /** Avatars are stored at {userId}/avatar.jpg. */
    suspend fun downloadAvatar(userId: String): ByteArray? =
        Supa.storageGet("$userId/avatar.jpg")

    suspend fun uploadAvatar(userId: String, jpeg: ByteArray) {
        require(jpeg.size <= 1_048_576) { "avatar over 1MB" }
        Supa.storagePutJpeg("$userId/avatar.jpg", jpeg)
    }

    /**
     * True when the signed-in user still has to set up a profile, a gender
     * or an avatar. Read failures count as not needed.
     */
    suspend fun profileGateNeeded(): Boolean {
        val uid = Supa.session?.userId ?: return false
        val p = try { myProfile() } catch (e: Exception) {
            if (e is CancellationException) throw e
            return false
        }
        if (!p.exists || p.gender.isNullOrBlank()) return true
        val hasAvatar = try { downloadAvatar(uid) != null } catch (e: Exception) {
            if (e is CancellationException) throw e
            return false
        }
        return !hasAvatar
    }

    /**
     * "draft" when there is no eligibility row, "suspended" when the row is
     * suspended, otherwise "eligible"; "error" when signed out or the read fails.
     */
    suspend fun eligibilityState(): String {
        val uid = Supa.session?.userId ?: return "error"
        return try {
            val rows = Supa.select(
                "account_eligibility?select=terms_version,suspended&user_id=eq.$uid&limit=1")
            when {
                rows.length() == 0 -> "draft"
                rows.obj(0)?.let { bool(it, "suspended") } == true -> "suspended"
                else -> "eligible"
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            "error"
        }
    }

    /** Deletes the caller's account; returns the RPC's trimmed response. */
    suspend fun deleteAccount(): String =
        Supa.rpc("account_delete_self", JSONObject()).trim().trim('"')

    /** Records the caller's adult attestation under the pilot terms. */
    suspend fun attestAdult(birthDate: String) {
        Supa.rpc("account_attest_adult", JSONObject()
            .put("birth_date", birthDate).put("accepted", true).put("terms", "pilot-draft-1"))
    }

    /** The caller's support thread id; the thread is created when none exists. */
    suspend fun supportThreadId(): String {
        val uid = Supa.session?.userId ?: throw Exception("no session")
        val existing = Supa.select("support_threads?select=id,user_id,created_at&user_id=eq.$uid&limit=1")
        existing.obj(0)?.let { str(it, "id").takeIf { id -> id.isNotBlank() }?.let { return it } }
        val created = JSONArray(Supa.mutate("POST", "support_threads",
            JSONObject().put("user_id", uid)))
        created.obj(0)?.let { str(it, "id").takeIf { id -> id.isNotBlank() }?.let { return it } }
        throw ApiException(500, "support thread was not created")
    }

    suspend fun supportMessages(threadId: String): List<SupportMessage> =
        Supa.select("support_messages?select=id,thread_id,sender,body,created_at&thread_id=eq.$threadId&order=created_at.asc&limit=200")
            .rows(context = "support messages") { SupportMessage(str(it, "id"), str(it, "sender"), str(it, "body"), str(it, "created_at")) }

    /** Posts a member message to a support thread. */
    suspend fun supportSend(threadId: String, body: String) {
        Supa.mutate("POST", "support_messages", JSONObject()
            .put("thread_id", threadId).put("sender", "user").put("body", body.trim()))
    }

    /** True only when the outing_is_owner RPC answers "true". */
    suspend fun isOwner(): Boolean {
        val raw = Supa.rpc("outing_is_owner", JSONObject())
        return raw.trim().equals("true", ignoreCase = true)
    }

    /** Owner admin counters from the owner_admin_stats RPC. */
    suspend fun ownerAdminStats(): AdminStats {
        val s = Supa.rpc("owner_admin_stats", JSONObject())
        val o = JSONObject(s)
        fun n(k: String) = int(o, k)
        return AdminStats(n("users"), n("groups"), n("outings_total"), n("outings_pending"),
            n("group_invites_pending"), n("outing_invites_pending"),
            n("support_threads"), n("support_waiting_reply"))
    }

    /** Every support thread with its latest message, most recent activity first. */
    suspend fun supportAllThreads(): List<SupportThreadSummary> {
        val threads = Supa.select("support_threads?select=id,user_id,created_at&order=created_at.desc&limit=100")
        val list = ArrayList<SupportThreadSummary>()
        for (i in 0 until threads.length()) {
            val row = threads.obj(i) ?: continue
            val tid = str(row, "id")
            if (tid.isBlank()) continue
            val last = Supa.select("support_messages?select=body,sender,created_at&thread_id=eq.$tid&order=created_at.desc&limit=1").obj(0)
            list.add(SupportThreadSummary(tid, str(row, "user_id"), str(row, "created_at"),
                last?.let { str(it, "body") } ?: "", last?.let { str(it, "sender") } ?: "",
                last?.let { str(it, "created_at") } ?: str(row, "created_at")))
        }
        return list.sortedByDescending { it.lastAt }
    }

    /** Appends an owner reply to a support thread. */
    suspend fun supportReply(threadId: String, body: String) {
        Supa.mutate("POST", "support_messages", JSONObject()
            .put("thread_id", threadId).put("sender", "owner").put("body", body.trim()))
    }

    /** Group ids → names in one IN read; rows with a blank id are dropped. */
    suspend fun groupNames(ids: List<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        val inList = ids.joinToString(",")
        return Supa.select("social_groups?select=id,name&id=in.($inList)")
            .rows(context = "group names") { str(it, "id") to str(it, "name") }
            .filter { it.first.isNotBlank() }.toMap()
    }

    /** The caller's pending group invitations, newest first. */
    suspend fun myGroupInvites(): List<GroupInvite> {
        val uid = Supa.session?.userId ?: return emptyList()
        val rows = Supa.select("social_invitations?select=id,group_id&recipient_id=eq.$uid&status=eq.pending&order=created_at.desc&limit=100")
        // rows without an id are dropped
        return rows.rows(context = "group invites") {
            GroupInvite(str(it, "id"), str(it, "group_id"))
        }.filter { !it.id.isNullOrBlank() }
    }

    // ── Group messaging ──

    /**
     * A page of a group's messages, fetched newest first and returned oldest
     * first; `before` pages back from that message.
     */
    suspend fun messages(groupId: String, before: Message? = null): List<Message> {
        val path = buildString {
            append("social_messages?select=id,group_id,sender_id,body,created_at,reply_to" +
                "&group_id=eq.$groupId&order=created_at.desc&order=id.desc&limit=50")
            if (before != null)
                append("&or=(created_at.lt.${before.createdAt},and(created_at.eq.${before.createdAt}" +
                    ",id.lt.${before.id}))")
        }
        val rows = Supa.select(path)
        return rows.rows(context = "messages") {
                Message(str(it, "id"), str(it, "group_id"), str(it, "sender_id"),
                    str(it, "body"), str(it, "created_at"),
                    str(it, "reply_to").takeIf { s -> s.isNotBlank() })
            }.reversed() // newest-first → chronological
    }

    /** Sends a message with a caller-supplied id; the body is trimmed. */
    suspend fun send(groupId: String, id: String, body: String, replyTo: String? = null) {
        val p = JSONObject().put("target_group", groupId).put("message_id", id)
            .put("message_body", body.trim())
        if (replyTo != null) p.put("p_reply_to", replyTo)
        Supa.rpc("social_send_message", p)
    }

    /** Accepts or declines a group invitation. */
    suspend fun answerGroupInvite(id: String, accept: Boolean) {
        Supa.rpc("social_answer_invite", JSONObject().put("invitation", id).put("accept", accept))
    }

    // ── Group management ──

    suspend fun createGroup(name: String) {
        Supa.rpc("social_create_group", JSONObject().put("group_name", name.trim()))
    }

    suspend fun renameGroup(groupId: String, name: String) {
        Supa.rpc("social_rename_group", JSONObject().put("target_group", groupId).put("group_name", name.trim()))
    }

    /** Creates a shareable invite link for the group; returns its token. */
    suspend fun createLinkInvite(groupId: String): String {
        return Supa.rpc("social_create_link_invite", JSONObject().put("target_group", groupId))
            .trim().trim('"')
    }

    /** Preview of an invite token; null when nothing comes back. */
    suspend fun linkInvitePreview(token: String): LinkInviteInfo? {
        val arr = JSONArray(Supa.rpc("social_link_invite_preview", JSONObject().put("invite_token", token)))
        if (arr.length() == 0) return null
        val r = arr.obj(0) ?: return null
        return LinkInviteInfo(str(r, "group_id"), str(r, "group_name"),
            int(r, "member_count"), bool(r, "already_member"))
    }

    /** Redeems an invite link; returns the RPC's trimmed response. */
    suspend fun joinLinkInvite(token: String): String =
        Supa.rpc("social_join_link_invite", JSONObject().put("invite_token", token)).trim().trim('"')

    /** Revokes an invite link. */
    suspend fun revokeLinkInvite(token: String) {
        Supa.rpc("social_revoke_link_invite", JSONObject().put("invite_token", token))
    }

    // ── Propose an outing ──

    /** Proposes an outing; a null budget is sent as JSON null and request_id is a fresh UUID. */
    suspend fun proposeOuting(title: String, section: String, budget: Double?,
                              startsIso: String, capacity: Int) {
        val body = JSONObject()
            .put("outing_title", title.trim())
            .put("outing_section", section)
            .put("budget", budget ?: JSONObject.NULL)
            .put("starts", startsIso)
            .put("max_people", capacity)
            .put("request_id", UUID.randomUUID().toString())
        Supa.rpc("outing_propose", body)
    }

    /**
     * Decodes each object row; rows that are not objects or fail to decode
     * are skipped and counted in a warning. Null results are dropped.
     */
    private inline fun <T : Any> JSONArray.rows(context: String, decode: (JSONObject) -> T?): List<T> {
        val out = ArrayList<T>(length())
        var skipped = 0
        for (i in 0 until length()) {
            val row = optJSONObject(i)
            if (row == null) {
                skipped++
                continue
            }
            try {
                decode(row)?.let { out.add(it) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                skipped++
            }
        }
        if (skipped > 0) Log.w("Tayf", "skipped $skipped of ${length()} malformed '$context' rows")
        return out
    }
}
