// Stands in for the hosted backend's database functions (PostgREST /rest/v1/rpc/<name>): accounts,
// outings, groups and messages, link invites and the owner's counters, with the errors the app matches on.
package stub.backend

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Parameter names per function; `?` marks an optional one. PostgREST finds functions by these names. */
private val PARAMS = mapOf(
    "set_username" to "new_username",
    "outing_invite" to "target,recipient",
    "outing_answer" to "invitation,accept",
    "outing_cancel_invitation" to "invitation",
    "outing_leave" to "target",
    "outing_cancel" to "target",
    "social_my_groups" to "p_limit?,p_before_created_at?,p_before_id?",
    "social_latest_messages" to "gids",
    "social_search_usernames" to "p_query",
    "social_open_dm" to "p_recipient",
    "group_member_profiles" to "p_group",
    "account_delete_self" to "",
    "account_attest_adult" to "birth_date,accepted,terms",
    "outing_is_owner" to "",
    "owner_admin_stats" to "",
    "social_send_message" to "target_group,message_id,message_body,p_reply_to?",
    "social_answer_invite" to "invitation,accept",
    "social_create_group" to "group_name",
    "social_rename_group" to "target_group,group_name",
    "social_create_link_invite" to "target_group",
    "social_link_invite_preview" to "invite_token",
    "social_join_link_invite" to "invite_token",
    "social_revoke_link_invite" to "invite_token",
    "outing_propose" to "outing_title,outing_section,budget,starts,max_people,request_id",
).mapValues { e -> e.value.split(',').filter { it.isNotEmpty() } }

private fun raise(msg: String): Nothing = throw ApiError(400, "P0001", msg)
private fun deny(why: String): Nothing = throw ApiError(403, "42501", "permission denied: $why")
private fun text(s: String?) = Resp.json(200, JSONObject.quote(s))
private val done get() = Resp.empty()
private val newestFirst = Comparator<JSONObject> { a, b ->
    compareValues(b.v("created_at"), a.v("created_at")).takeIf { it != 0 } ?: compareValues(b.v("id"), a.v("id"))
}

internal fun Backend.rpc(name: String, p: JSONObject, caller: String?): Resp {
    val spec = PARAMS[name]
    val keys = p.keys().asSequence().toSet()
    if (spec == null || !spec.map { it.removeSuffix("?") }.containsAll(keys) || !keys.containsAll(spec.filterNot { it.endsWith("?") }))
        throw ApiError(404, "PGRST202", "Could not find the function public.$name(${keys.sorted().joinToString(", ")}) in the schema cache")
    val uid = caller ?: throw ApiError(401, "42501", "permission denied for function $name")
    fun joined(o: JSONObject, u: String?) = rows("outing_participants").any { it.s("outing_id") == o.s("id") && it.s("user_id") == u }
    fun outing() = find("outing_proposals", "id", p.s("target"))?.takeIf { visible("outing_proposals", it, uid) }
        ?: raise("outing not found")
    fun join(g: String?, u: String) { if (!member(g, u)) insert("social_members", JSONObject().put("group_id", g).put("user_id", u)) }
    fun newGroup(title: String, kind: String, vararg members: String) =
        insert("social_groups", JSONObject().put("name", title).put("owner_id", uid).put("send_locked", false).put("kind", kind))
            .also { g -> members.forEach { join(g.s("id"), it) } }
    fun owned(k: String) = find("social_groups", "id", p.s(k))?.takeIf { it.s("owner_id") == uid && it.s("kind") != "dm" }
        ?: deny("only the group owner can do this")
    fun link() = find("social_link_invites", "token", p.s("invite_token"))?.takeIf { it.optBoolean("revoked") == false }

    return when (name) {
        "set_username" -> {
            val h = p.s("new_username")?.trim().orEmpty()
            if (!Regex("^[A-Za-z0-9_.]{3,30}$").matches(h)) raise("username invalid")
            if (rows("account_profiles").any { it.s("id") != uid && it.s("username").equals(h, ignoreCase = true) }) raise("username taken")
            (find("account_profiles", "id", uid) ?: insert("account_profiles", JSONObject().put("id", uid))).put("username", h)
            done
        }
        "outing_invite" -> {
            val o = outing()
            if (o.s("status") == "cancelled") raise("outing cancelled")
            val rec = p.s("recipient")?.trim()?.takeIf { it in auth.users } ?: raise("recipient not found")
            if (rec != uid && o.s("organizer_id") != uid && !joined(o, uid)) deny("only the organizer or a participant can invite")
            if (rec == o.s("organizer_id") || joined(o, rec)) raise("already joined")
            if (rows("outing_invitations").none { it.s("outing_id") == o.s("id") && it.s("user_id") == rec && it.s("status") == "pending" })
                insert("outing_invitations", JSONObject().put("outing_id", o.s("id")).put("user_id", rec)
                    .put("initiator", uid).put("status", "pending"))
            done
        }
        "outing_answer", "outing_cancel_invitation" -> {
            val inv = find("outing_invitations", "id", p.s("invitation"))?.takeIf { visible("outing_invitations", it, uid) }
                ?: raise("invitation not found")
            if (inv.s("status") != "pending") raise("invitation is not pending")
            val o = find("outing_proposals", "id", inv.s("outing_id")) ?: raise("outing not found")
            if (name == "outing_cancel_invitation") {
                if (uid != inv.s("initiator") && uid != o.s("organizer_id")) deny("only the sender can cancel")
                inv.put("status", "cancelled")
            } else {
                // A join request (sent by the user for themselves) is answered by the organizer, an invite by the invitee.
                val answerer = if (inv.s("initiator") == inv.s("user_id")) o.s("organizer_id") else inv.s("user_id")
                if (uid != answerer) deny("only the other side can answer")
                if (p.optBoolean("accept")) {
                    if (o.s("status") == "cancelled") raise("outing cancelled")
                    if (!joined(o, inv.s("user_id"))) {
                        if (rows("outing_participants").count { it.s("outing_id") == o.s("id") } + 1 >= o.optInt("capacity")) raise("outing is full")
                        insert("outing_participants", JSONObject().put("outing_id", o.s("id")).put("user_id", inv.s("user_id")))
                    }
                    inv.put("status", "accepted")
                } else inv.put("status", "declined")
            }
            done
        }
        "outing_leave" -> {
            val o = outing()
            if (!rows("outing_participants").removeIf { it.s("outing_id") == o.s("id") && it.s("user_id") == uid }) raise("not joined")
            done
        }
        "outing_cancel" -> {
            val o = outing()
            if (o.s("organizer_id") != uid) deny("only the organizer can cancel")
            o.put("status", "cancelled")
            rows("outing_invitations").filter { it.s("outing_id") == o.s("id") && it.s("status") == "pending" }
                .forEach { it.put("status", "cancelled") }
            done
        }
        "outing_propose" -> {
            val rid = p.s("request_id")
            if (rows("outing_proposals").any { rid != null && it.s("request_id") == rid && it.s("organizer_id") == uid }) return done
            val title = p.s("outing_title")?.trim().orEmpty()
            if (title.isEmpty() || title.length > 80) raise("title must be 1-80 characters")
            val section = p.s("outing_section")?.takeIf { it in setOf("mixed", "girls", "boys") } ?: raise("invalid section")
            val budget = p.v("budget")?.let { it.toString().toDoubleOrNull()?.takeIf { b -> b >= 0 } ?: raise("invalid budget") }
            val starts = runCatching { OffsetDateTime.parse(p.s("starts")) }.getOrNull() ?: raise("invalid start time")
            val now = OffsetDateTime.now()
            if (starts.isBefore(now) || starts.isAfter(now.plusDays(7))) raise("start must be within the next 7 days")
            val cap = p.optInt("max_people", -1).takeIf { it in 2..100 } ?: raise("max_people must be 2-100")
            insert("outing_proposals", JSONObject().put("organizer_id", uid).put("title", title).put("section", section)
                .put("budget_egp", budget ?: JSONObject.NULL).put("starts_at", Backend.STAMP.format(starts.toInstant()))
                .put("capacity", cap).put("status", "pending").put("city", "Cairo").put("request_id", rid))
            done
        }
        "social_my_groups" -> {
            val bc = p.s("p_before_created_at"); val bi = p.s("p_before_id")
            Resp.json(200, JSONArray(rows("social_groups").filter { member(it.s("id"), uid) }
                .filter { bc == null || bi == null || compareValues(it.v("created_at"), bc).let { c -> c < 0 || c == 0 && it.s("id")!! < bi } }
                .sortedWith(newestFirst).take(p.optInt("p_limit", 50))))
        }
        "social_latest_messages" -> {
            val gids = p.optJSONArray("gids") ?: JSONArray()
            Resp.json(200, JSONArray((0 until gids.length()).map { gids.optString(it) }.distinct().filter { member(it, uid) }
                .mapNotNull { g -> rows("social_messages").filter { it.s("group_id") == g }.minWithOrNull(newestFirst) }))
        }
        "social_search_usernames" -> {
            val q = p.s("p_query")?.trim().orEmpty()
            Resp.json(200, JSONArray(if (q.isEmpty()) emptyList() else rows("account_profiles")
                .filter { it.s("id") != uid && it.s("id") in auth.users && it.s("username")?.contains(q, ignoreCase = true) == true }
                .sortedBy { it.s("username")!!.lowercase() }.take(20)
                .map { JSONObject().put("id", it.s("id")).put("username", it.s("username")).put("display_name", it.opt("display_name")) }))
        }
        "social_open_dm" -> {
            val rec = p.s("p_recipient")?.takeIf { it != uid && it in auth.users } ?: raise("recipient unavailable or blocked")
            val dm = rows("social_groups").firstOrNull { it.s("kind") == "dm" && member(it.s("id"), uid) && member(it.s("id"), rec) }
                ?: newGroup("", "dm", uid, rec)
            text(dm.s("id"))
        }
        "group_member_profiles" -> {
            val g = p.s("p_group")
            if (!member(g, uid)) deny("not a member of this group")
            Resp.json(200, JSONArray(rows("social_members").filter { it.s("group_id") == g }.map { m ->
                val pr = find("account_profiles", "id", m.s("user_id"))
                JSONObject().put("user_id", m.s("user_id")).put("display_name", pr?.opt("display_name") ?: JSONObject.NULL)
                    .put("username", pr?.opt("username") ?: JSONObject.NULL)
            }))
        }
        "account_delete_self" -> {
            if (deletionPaused) raise("deletion_paused")
            val groups = rows("social_groups").filter { it.s("owner_id") == uid && it.s("kind") != "dm" }.map { it.s("id") }
            val outs = rows("outing_proposals").filter { it.s("organizer_id") == uid }.map { it.s("id") }
            if (rows("social_members").any { it.s("group_id") in groups && it.s("user_id") != uid } ||
                rows("outing_participants").any { pp -> pp.s("outing_id") in outs &&
                    find("outing_proposals", "id", pp.s("outing_id"))?.s("status") != "cancelled" })
                raise("delete_blocked: you still own a group or an outing with other people in it")
            val threads = rows("support_threads").filter { it.s("user_id") == uid }.map { it.s("id") }
            fun drop(t: String, vararg on: Pair<String, Collection<String?>>) =
                rows(t).removeIf { r -> on.any { (c, vs) -> r.s(c) in vs } }
            val me = listOf(uid)
            drop("social_members", "user_id" to me, "group_id" to groups)
            drop("social_groups", "id" to groups)
            drop("social_messages", "sender_id" to me, "group_id" to groups)
            drop("social_invitations", "recipient_id" to me, "group_id" to groups)
            drop("social_link_invites", "group_id" to groups)
            drop("outing_participants", "user_id" to me, "outing_id" to outs)
            drop("outing_invitations", "user_id" to me, "initiator" to me, "outing_id" to outs)
            drop("outing_proposals", "id" to outs)
            drop("support_messages", "thread_id" to threads)
            drop("support_threads", "id" to threads)
            drop("account_profiles", "id" to me)
            drop("account_eligibility", "user_id" to me)
            avatars.keys.removeIf { it.startsWith("$uid/") }
            auth.delete(uid)
            text("deleted")
        }
        "account_attest_adult" -> {
            if (!p.optBoolean("accepted")) raise("the terms must be accepted")
            val born = runCatching { LocalDate.parse(p.s("birth_date")) }.getOrNull() ?: raise("invalid birth_date")
            if (Period.between(born, LocalDate.now(ZoneId.of("Africa/Cairo"))).years < 18) raise("you must be 18 or older")
            (find("account_eligibility", "user_id", uid) ?: insert("account_eligibility",
                JSONObject().put("user_id", uid).put("suspended", false)))
                .put("terms_version", p.s("terms")).put("birth_date", born.toString())
            done
        }
        "outing_is_owner" -> Resp.json(200, isOwner(uid))
        "owner_admin_stats" -> {
            if (!isOwner(uid)) deny("owner only")
            fun n(t: String, f: (JSONObject) -> Boolean = { true }) = rows(t).count(f)
            val waiting = rows("support_threads").count { t ->
                rows("support_messages").filter { it.s("thread_id") == t.s("id") }.minWithOrNull(newestFirst)?.s("sender") == "user" }
            Resp.json(200, JSONObject().put("users", auth.users.size).put("groups", n("social_groups") { it.s("kind") != "dm" })
                .put("outings_total", n("outing_proposals")).put("outings_pending", n("outing_proposals") { it.s("status") == "pending" })
                .put("group_invites_pending", n("social_invitations") { it.s("status") == "pending" })
                .put("outing_invites_pending", n("outing_invitations") { it.s("status") == "pending" })
                .put("support_threads", n("support_threads")).put("support_waiting_reply", waiting))
        }
        "social_send_message" -> {
            val g = p.s("target_group")
            val id = p.s("message_id") ?: raise("message_id is required")
            find("social_messages", "id", id)?.let {
                if (it.s("sender_id") == uid && it.s("group_id") == g) return done else raise("duplicate message id")
            }
            if (!member(g, uid)) deny("not a member of this group")
            val grp = find("social_groups", "id", g)!!
            if (grp.optBoolean("send_locked") && grp.s("owner_id") != uid) deny("sending is locked in this group")
            val body = p.s("message_body")?.trim().orEmpty().ifEmpty { raise("message is empty") }
            val reply = p.s("p_reply_to")
            if (reply != null && rows("social_messages").none { it.s("id") == reply && it.s("group_id") == g }) raise("reply_to is not in this group")
            insert("social_messages", JSONObject().put("id", id).put("group_id", g).put("sender_id", uid).put("body", body)
                .put("reply_to", reply ?: JSONObject.NULL))
            done
        }
        "social_answer_invite" -> {
            val inv = find("social_invitations", "id", p.s("invitation")) ?: raise("invitation not found")
            if (inv.s("recipient_id") != uid) deny("only the invitee can answer")
            if (inv.s("status") != "pending") raise("invitation is not pending")
            if (p.optBoolean("accept")) join(inv.s("group_id"), uid)
            inv.put("status", if (p.optBoolean("accept")) "accepted" else "declined")
            done
        }
        "social_create_group" -> {
            newGroup(p.s("group_name")?.trim().orEmpty().ifEmpty { raise("group name is required") }, "group", uid)
            done
        }
        "social_rename_group" -> {
            val g = owned("target_group")
            Resp.json(200, g.put("name", p.s("group_name")?.trim().orEmpty().ifEmpty { raise("group name is required") }))
        }
        "social_create_link_invite" -> {
            val g = owned("target_group")
            text((rows("social_link_invites").firstOrNull { it.s("group_id") == g.s("id") && !it.optBoolean("revoked") }
                ?: insert("social_link_invites", JSONObject().put("token", Auth.token(18)).put("group_id", g.s("id")).put("revoked", false)))
                .s("token"))
        }
        "social_link_invite_preview" -> Resp.json(200, JSONArray(listOfNotNull(link()?.let { t ->
            find("social_groups", "id", t.s("group_id"))?.let { g ->
                JSONObject().put("group_id", g.s("id")).put("group_name", g.s("name"))
                    .put("member_count", rows("social_members").count { it.s("group_id") == g.s("id") })
                    .put("already_member", member(g.s("id"), uid))
            }
        })))
        "social_join_link_invite" -> {
            val t = link() ?: raise("invalid invite")
            join(t.s("group_id"), uid)
            text(t.s("group_id"))
        }
        "social_revoke_link_invite" -> {
            val t = find("social_link_invites", "token", p.s("invite_token")) ?: raise("invalid invite")
            if (find("social_groups", "id", t.s("group_id"))?.s("owner_id") != uid) deny("only the group owner can do this")
            t.put("revoked", true)
            done
        }
        else -> throw ApiError(404, "PGRST202", "Could not find the function public.$name")
    }
}
