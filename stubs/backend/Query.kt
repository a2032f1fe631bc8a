// Stands in for the hosted backend's REST layer (PostgREST): the tables, the query syntax the app sends
// (select, eq/neq/lt/ilike/in, or/and trees, order, limit) and the row-level security that decides
// which rows each signed-in user may read and write.
package stub.backend

import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Columns of each table, in select-* order; the last two are internal (not served over REST). */
internal val SCHEMA = mapOf(
    "outing_proposals" to "id,organizer_id,title,section,budget_egp,starts_at,capacity,status,city,cover,request_id,created_at",
    "outing_participants" to "outing_id,user_id,created_at",
    "outing_invitations" to "id,outing_id,user_id,initiator,status,created_at",
    "account_profiles" to "id,display_name,username,gender,created_at",
    "account_eligibility" to "user_id,terms_version,suspended,birth_date,created_at",
    "support_threads" to "id,user_id,created_at",
    "support_messages" to "id,thread_id,sender,body,created_at",
    "social_groups" to "id,name,owner_id,send_locked,description,avatar_url,created_at,kind",
    "social_invitations" to "id,group_id,recipient_id,status,created_at",
    "social_messages" to "id,group_id,sender_id,body,created_at,reply_to",
    "social_members" to "group_id,user_id,created_at",
    "social_link_invites" to "token,group_id,revoked,created_at",
).mapValues { it.value.split(',') }

private val INTERNAL = setOf("social_members", "social_link_invites")

/** A column's value, with JSON null as null. */
internal fun JSONObject.v(col: String): Any? = opt(col).takeUnless { it == null || it == JSONObject.NULL }
internal fun JSONObject.s(col: String): String? = v(col)?.toString()

/** Orders like Postgres: numbers numerically, timestamps by instant, nulls after everything. */
internal fun compareValues(a: Any?, b: Any?): Int = when {
    a == null && b == null -> 0
    a == null -> 1
    b == null -> -1
    a is Number || b is Number -> {
        val x = a.toString().toDoubleOrNull(); val y = b.toString().toDoubleOrNull()
        if (x != null && y != null) x.compareTo(y) else a.toString().compareTo(b.toString())
    }
    else -> {
        val x = a.toString(); val y = b.toString()
        val tx = instant(x); val ty = instant(y)
        if (tx != null && ty != null) tx.compareTo(ty) else x.compareTo(y)
    }
}

private fun instant(s: String) = if (s.length >= 19 && s[4] == '-' && (s[10] == 'T' || s[10] == ' '))
    runCatching { OffsetDateTime.parse(s.replace(' ', 'T')).toInstant() }.getOrNull() else null

/** One parsed PostgREST query string. */
internal class Query(table: String, params: List<Pair<String, String>>) {
    private val cols = SCHEMA.getValue(table)
    val select: List<String>
    private val filters = ArrayList<(JSONObject) -> Boolean>()
    private val order = ArrayList<Pair<String, Boolean>>()
    private var limit: Int? = null

    init {
        var sel = "*"
        for ((k, v) in params) when (k) {
            "select" -> sel = v
            "order" -> v.split(',').filter { it.isNotBlank() }.forEach {
                val p = it.split('.')
                // PostgREST also accepts a third part such as nullsfirst or nullslast. This stub
                // reads only whether the second part is desc and ignores the rest, so nulls sort
                // last ascending and first descending.
                order += col(p[0]) to (p.getOrNull(1) == "desc")
            }
            "limit" -> limit = v.toInt()
            "or", "and" -> filters += logic(k, v)
            else -> filters += cond(col(k), v)
        }
        // Each select item must be a bare column name. The renames, casts and embedded related
        // tables that PostgREST accepts in select fail here with 42703.
        select = if (sel.trim() == "*") cols else sel.split(',').map { col(it.trim()) }
    }

    private fun col(c: String): String =
        c.takeIf { it in cols } ?: throw ApiError(400, "42703", "column \"$c\" does not exist")

    /** `or=(a.eq.1,and(b.lt.2,c.eq.3))`-style trees. */
    private fun logic(op: String, v: String): (JSONObject) -> Boolean {
        val parts = split(v.trim().removePrefix("(").removeSuffix(")")).map { term ->
            val i = term.indexOf('(')
            val head = if (i > 0) term.substring(0, i) else ""
            if (head == "or" || head == "and") logic(head, term.substring(i))
            else term.indexOf('.').let { d -> if (d < 0) throw bad(term) else cond(col(term.substring(0, d)), term.substring(d + 1)) }
        }
        return if (op == "or") { r -> parts.any { it(r) } } else { r -> parts.all { it(r) } }
    }

    /** Splits on top-level commas, outside parentheses and double quotes. */
    private fun split(s: String): List<String> {
        val out = ArrayList<String>(); var depth = 0; var quoted = false; val cur = StringBuilder()
        for (ch in s) {
            when {
                ch == '"' -> quoted = !quoted
                quoted -> {}
                ch == '(' -> depth++
                ch == ')' -> depth--
                ch == ',' && depth == 0 -> { out += cur.toString(); cur.clear(); continue }
            }
            cur.append(ch)
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out.map { it.trim() }
    }

    private fun bad(s: String) = ApiError(400, "PGRST100", "failed to parse filter ($s)")

    /** `op.value` on one column. */
    private fun cond(c: String, expr: String): (JSONObject) -> Boolean {
        val d = expr.indexOf('.')
        if (d < 0) throw bad(expr)
        // Unlike PostgREST, a double-quoted value keeps its quotes here, except inside in lists.
        // So eq."x" compares against the text with the quotes in it.
        val arg = expr.substring(d + 1)
        // This stub knows only these five operators. Others that PostgREST accepts, such as gt,
        // gte, lte, like, is and the not. prefix, fail here with PGRST100.
        val test: (Any?) -> Boolean = when (expr.substring(0, d)) {
            "eq" -> { x -> x != null && compareValues(x, arg) == 0 }
            "neq" -> { x -> x != null && compareValues(x, arg) != 0 }
            "lt" -> { x -> x != null && compareValues(x, arg) < 0 }
            "ilike" -> {
                // A backslash makes the next character literal, as PostgreSQL's default LIKE escape does.
                var esc = false
                val rx = Regex(arg.mapNotNull { ch ->
                    when {
                        esc -> { esc = false; Regex.escape(ch.toString()) }
                        ch == '\\' -> { esc = true; null }
                        ch == '*' || ch == '%' -> ".*"
                        ch == '_' -> "."
                        else -> Regex.escape(ch.toString())
                    }
                }.joinToString(""), RegexOption.IGNORE_CASE)
                ({ x -> x != null && rx.matches(x.toString()) })
            }
            "in" -> {
                val set = split(arg.removePrefix("(").removeSuffix(")")).map { it.removeSurrounding("\"") }
                ({ x -> x != null && set.any { compareValues(x, it) == 0 } })
            }
            else -> throw bad(expr)
        }
        return { r -> test(r.v(c)) }
    }

    fun matches(r: JSONObject) = filters.all { it(r) }

    /** Filters, sorts and limits [rows]. */
    fun apply(rows: List<JSONObject>): List<JSONObject> {
        var out = rows.filter { matches(it) }
        if (order.isNotEmpty()) out = out.sortedWith { a, b ->
            order.asSequence().map { (c, desc) -> compareValues(a.v(c), b.v(c)).let { if (desc) -it else it } }
                .firstOrNull { it != 0 } ?: 0
        }
        return limit?.let { out.take(it) } ?: out
    }

    fun project(r: JSONObject): JSONObject = JSONObject().also { o -> select.forEach { o.put(it, r.opt(it) ?: JSONObject.NULL) } }
}

/** A new row of [table]: every column null, then a fresh id and created_at, then [values]. */
internal fun Backend.insert(table: String, values: JSONObject): JSONObject {
    val cols = SCHEMA.getValue(table)
    val row = JSONObject()
    cols.forEach { row.put(it, JSONObject.NULL) }
    if ("id" in cols) row.put("id", UUID.randomUUID().toString())
    row.put("created_at", now())
    values.keys().forEach { k ->
        if (k !in cols) throw ApiError(400, "PGRST204", "Could not find the '$k' column of '$table' in the schema cache")
        row.put(k, values.opt(k))
    }
    rows(table).add(row)
    return row
}

internal fun Backend.member(gid: String?, uid: String?) =
    uid != null && rows("social_members").any { it.s("group_id") == gid && it.s("user_id") == uid }

internal fun Backend.find(table: String, col: String, value: String?): JSONObject? =
    if (value == null) null else rows(table).firstOrNull { it.s(col) == value }

/** Row-level security for reads. */
internal fun Backend.visible(table: String, r: JSONObject, uid: String?): Boolean {
    if (uid == null) return false
    return when (table) {
        "outing_proposals" -> r.s("status") == "approved" || r.s("organizer_id") == uid || isOwner(uid) ||
            rows("outing_participants").any { it.s("outing_id") == r.s("id") && it.s("user_id") == uid } ||
            rows("outing_invitations").any { it.s("outing_id") == r.s("id") && it.s("user_id") == uid }
        "outing_participants" -> r.s("user_id") == uid || find("outing_proposals", "id", r.s("outing_id"))?.s("organizer_id") == uid
        "outing_invitations" -> r.s("user_id") == uid || r.s("initiator") == uid ||
            find("outing_proposals", "id", r.s("outing_id"))?.s("organizer_id") == uid
        "account_profiles" -> true
        "account_eligibility" -> r.s("user_id") == uid
        "support_threads" -> r.s("user_id") == uid || isOwner(uid)
        "support_messages" -> find("support_threads", "id", r.s("thread_id"))?.let { visible("support_threads", it, uid) } == true
        "social_groups" -> member(r.s("id"), uid) || rows("social_invitations").any {
            it.s("group_id") == r.s("id") && it.s("recipient_id") == uid && it.s("status") == "pending" }
        "social_invitations" -> r.s("recipient_id") == uid || find("social_groups", "id", r.s("group_id"))?.s("owner_id") == uid
        "social_messages" -> member(r.s("group_id"), uid)
        else -> false
    }
}

private fun denied(table: String): Nothing = throw ApiError(403, "42501", "permission denied for table $table")
private fun rls(table: String): Nothing =
    throw ApiError(403, "42501", "new row violates row-level security policy for table \"$table\"")

/** GET, POST and PATCH on /rest/v1/<table>. */
internal fun Backend.rest(table: String, r: Req): Resp {
    if (table !in SCHEMA || table in INTERNAL)
        throw ApiError(404, "42P01", "relation \"public.$table\" does not exist")
    val uid = r.uid
    val q = Query(table, r.params)
    val rep = r.header("prefer")?.contains("return=representation") == true
    fun out(status: Int, rs: List<JSONObject>) =
        if (rep) Resp.json(status, JSONArray(rs.map { q.project(it) })) else Resp.empty(if (status == 201) 201 else 204)
    // PostgREST also serves DELETE on tables, but here DELETE, like any other method not listed,
    // gets 405 PGRST117.
    return when (r.method) {
        "GET" -> Resp.json(200, JSONArray(q.apply(rows(table).filter { visible(table, it, uid) }).map { q.project(it) }))
        "POST" -> {
            val body = r.json()
            uid ?: rls(table)
            when (table) {
                "account_profiles" -> {
                    if (body.s("id") != uid) rls(table)
                    if (body.has("username")) denied(table)
                    if (find(table, "id", uid) != null)
                        throw ApiError(409, "23505", "duplicate key value violates unique constraint \"account_profiles_pkey\"")
                }
                "support_threads" -> {
                    if (body.s("user_id") != uid) rls(table)
                    if (find(table, "user_id", uid) != null)
                        throw ApiError(409, "23505", "duplicate key value violates unique constraint \"support_threads_user_id_key\"")
                }
                "support_messages" -> {
                    val th = find("support_threads", "id", body.s("thread_id")) ?: rls(table)
                    val ok = when (body.s("sender")) {
                        "user" -> th.s("user_id") == uid
                        "owner" -> isOwner(uid)
                        else -> false
                    }
                    if (!ok || body.s("body").isNullOrBlank()) rls(table)
                }
                else -> denied(table)
            }
            out(201, listOf(insert(table, body)))
        }
        "PATCH" -> {
            if (table != "account_profiles" || uid == null) denied(table)
            val body = r.json()
            if (body.has("username") || body.has("id")) denied(table)
            val hit = q.apply(rows(table).filter { it.s("id") == uid })
            hit.forEach { row -> body.keys().forEach { k ->
                if (k !in SCHEMA.getValue(table)) throw ApiError(400, "PGRST204", "Could not find the '$k' column of '$table' in the schema cache")
                row.put(k, body.opt(k))
            } }
            out(200, hit)
        }
        else -> throw ApiError(405, "PGRST117", "Unsupported HTTP method: ${r.method}")
    }
}
