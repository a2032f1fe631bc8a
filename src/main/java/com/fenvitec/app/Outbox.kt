/*
 * Keeps a per-user queue of pending sends in SharedPreferences as a JSON array. Each change loads
 * the whole list, edits it in memory and writes it back. Every public method is @Synchronized on
 * the object, so one load-edit-save cycle cannot interleave with another.
 */
package com.fenvitec.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent queue per user (SharedPreferences `tayf_outbox_<uid>`,
 * field `items` = JSON array of the pending sends).
 */
object Outbox {
    // When set, replaces the per-user SharedPreferences.
    @Volatile var prefsOverride: SharedPreferences? = null

    /**
     * While prefsOverride is set, every uid reads and writes that one store.
     */
    private fun prefs(ctx: Context, uid: String): SharedPreferences =
        prefsOverride ?: ctx.getSharedPreferences("tayf_outbox_$uid", Context.MODE_PRIVATE)

    @Synchronized
    fun load(ctx: Context, uid: String): MutableList<PendingMsg> {
        // An empty uid returns an empty list without touching storage.
        if (uid.isEmpty()) return mutableListOf()
        // A missing key reads as "[]", so a new user starts with an empty queue.
        val raw = prefs(ctx, uid).getString("items", "[]") ?: "[]"
        val parsed = runCatching { JSONArray(raw) }
        // Unreadable rows are skipped; an unreadable array gives an empty queue.
        val list: List<JSONObject> = if (parsed.isSuccess) {
            val arr = parsed.getOrThrow()
            val out = ArrayList<JSONObject>(arr.length())
            var skipped = 0
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj == null) {
                    skipped++
                    continue
                }
                try {
                    out.add(obj)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    skipped++
                }
            }
            if (skipped > 0) {
                Log.w("Tayf", "skipped $skipped of ${arr.length()} malformed 'outbox' rows")
            }
            out
        } else {
            Log.w("Tayf", "unreadable 'outbox' json, starting empty")
            emptyList()
        }
        // Entries whose id or gid is blank are dropped here, so the next save removes them from
        // storage.
        return list.map { PendingMsg.fromJson(it) }
            .filter { it.id.isNotBlank() && it.gid.isNotBlank() }
            .toMutableList()
    }

    @Synchronized
    private fun save(ctx: Context, uid: String, items: List<PendingMsg>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next load already sees the change.
        prefs(ctx, uid).edit().putString("items", arr.toString()).apply()
    }

    @Synchronized
    fun upsert(ctx: Context, uid: String, m: PendingMsg) {
        val items = load(ctx, uid)
        // Removing by id first keeps one entry per id. Re-upserting the first of [a, b] gives [b,
        // a'].
        items.removeAll { it.id == m.id }
        items.add(m)
        save(ctx, uid, items)
    }

    @Synchronized
    fun setStatus(ctx: Context, uid: String, id: String, status: String) {
        val items = load(ctx, uid)
        // An unknown id changes nothing, but the list is still written back.
        items.find { it.id == id }?.status = status
        save(ctx, uid, items)
    }

    @Synchronized
    fun remove(ctx: Context, uid: String, id: String) {
        val items = load(ctx, uid)
        items.removeAll { it.id == id }
        save(ctx, uid, items)
    }

    /** Purges this account's pending sends. */
    @Synchronized
    fun clearFor(ctx: Context, uid: String) {
        if (uid.isEmpty()) return
        // This clears every key in that preferences file, or in the override store if one is set.
        prefs(ctx, uid).edit().clear().apply()
    }
}
