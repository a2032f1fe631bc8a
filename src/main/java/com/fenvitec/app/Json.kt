package com.fenvitec.app

import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant JSON helpers that never throw on wrong-typed or null values.
 *
 * The org.json strict getters (getString/getInt/getLong/getJSONArray/getJSONObject)
 * THROW on a missing or type-mismatched key, and optString can return the literal
 * "null" when a server sends `key: null`. These read defensively (coercing
 * numeric-strings, treating null as absent) so a shape surprise degrades
 * gracefully instead of crashing.
 */

/** Present and not explicitly JSON null. `has` alone is true for `"k": null`. */
fun JSONObject.hasValue(key: String): Boolean =
    when {
        // A missing key short-circuits, and a stored JSONObject.NULL also counts as absent.
        !has(key) -> false
        else -> opt(key) != null && opt(key) != JSONObject.NULL
    }

/** String of [key], "" on missing/null/wrong type; coerces numbers/booleans. */
fun JSONObject.str(key: String, fallback: String = ""): String {
    if (!hasValue(key)) return fallback
    // A JSON string that is literally "null" is treated as absent too, so callers never receive
    // "null".
    return when (val v = opt(key)) {
        is String -> v.takeIf { it != "null" } ?: fallback
        is Number, is Boolean -> v.toString()
        else -> fallback
    }
}

/** Int of [key], [fallback] on missing/null/non-numeric. */
fun JSONObject.int(key: String, fallback: Int = 0): Int =
    when (val v = opt(key)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: fallback
        is Boolean -> if (v) 1 else 0
        else -> fallback
    }

/** Long of [key], [fallback] on missing/null/non-numeric. */
fun JSONObject.lng(key: String, fallback: Long = 0L): Long =
    when (val v = opt(key)) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: fallback
        else -> fallback
    }

/** Double of [key], [fallback] on missing/null/non-numeric. */
fun JSONObject.dbl(key: String, fallback: Double = 0.0): Double =
    when (val v = opt(key)) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull() ?: fallback
        else -> fallback
    }

/** Boolean of [key] accepting "1"/"0"/true/false/numbers, [fallback] otherwise. */
fun JSONObject.bool(key: String, fallback: Boolean = false): Boolean =
    when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String ->
            when (v.trim().lowercase()) {
                "1", "true", "t", "yes" -> true
                "0", "false", "f", "no" -> false
                else -> fallback
            }
        else -> fallback
    }

/** Nested object, null if missing or not an object. */
fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)

/** Nested object at [i], null if missing or not an object. */
fun JSONArray.obj(i: Int): JSONObject? = optJSONObject(i)

/** Array under [key], null if missing or not an array. */
fun JSONObject.arr(key: String): JSONArray? = optJSONArray(key)

/**
 * Map every object element of this array through [read], SKIPPING any element
 * that's not an object or whose mapper throws, so one malformed element drops
 * only that item instead of failing the whole collection. Returns whatever
 * mapped cleanly.
 *
 * [read] may return null to mean "skip this row" without it being counted as
 * malformed; a throwing mapper drops the element and is counted in the skip
 * warning.
 */
inline fun <T : Any> JSONArray.mapRows(what: String, read: (JSONObject) -> T?): List<T> {
    // Capacity is set to the full length, but the result is shorter when rows are skipped.
    val out = ArrayList<T>(length())
    var skipped = 0
    // Example: five elements give two skipped and two returned when one is not an object, one
    // mapper throws and one maps to null.
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: run { skipped++; continue }
        try {
            // A null result drops the row without counting it as skipped.
            read(o)?.let { out.add(it) }
        } catch (e: Exception) {
            // Never swallow a cancellation — rethrow so structured concurrency unwinds.
            if (e is CancellationException) throw e
            skipped++
        }
    }
    // One summary warning is logged per call, not one per bad row. length() counts every element,
    // including dropped ones.
    if (skipped > 0) Log.w("Tayf", "skipped $skipped of ${length()} malformed '$what' rows")
    return out
}

/**
 * Parse this raw string as a JSON ARRAY of objects and map every element through
 * [read], skipping any element whose shape the mapper does not recognize — the
 * stored-string counterpart of [mapRows]. Unlike `JSONArray(str)` (which THROWS on
 * corrupt/truncated input), any parse or per-row failure reduces to an empty (or
 * partial) list instead of crashing. Covers both "parse" and "read each object".
 */
inline fun <T : Any> String.rowsOrEmpty(what: String, read: (JSONObject) -> T?): List<T> {
    // Any thrown parse failure reduces to the EMPTY list, not a crash.
    val arr = runCatching { JSONArray(this) }.getOrNull() ?: run {
        // Valid JSON that is an object rather than an array also ends up here.
        Log.w("Tayf", "unreadable '$what' json, starting empty")
        // This return leaves rowsOrEmpty itself, so mapRows never runs on unreadable input.
        return emptyList()
    }
    return arr.mapRows(what, read)
}

/** Positional forms of the readers above, as Api.kt calls them. */
fun str(o: JSONObject, key: String): String = o.str(key)
fun int(o: JSONObject, key: String): Int = o.int(key)
fun dbl(o: JSONObject, key: String): Double = o.dbl(key)
fun bool(o: JSONObject, key: String): Boolean = o.bool(key)
@JvmName("hasValueIn") fun hasValue(o: JSONObject, key: String): Boolean = o.hasValue(key)
