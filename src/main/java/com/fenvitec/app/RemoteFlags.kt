package com.fenvitec.app

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Device-local seasonal flag. Fetches the remote flags file, caches the
 * resolved season, and applies it to [Season]. A failed fetch leaves the
 * cached season untouched.
 */
object RemoteFlags {

    private const val PREFS = "tayf_flags"
    private const val KEY_SEASON = "season"
    private const val KEY_CHECKED = "checked"

    /** Largest flags file that is parsed. */
    private const val MAX_BYTES = 8192

    /** Minimum interval between automatic (non-forced) re-checks. */
    private const val MIN_CHECK_MS = 30 * 60 * 1000L

    /** Last refresh failure, or null after a successful refresh. */
    @Volatile var lastError: String? = null
        private set

    @Volatile var url: String = "https://flags.example/app-config.json"

    /** When set, used instead of the HTTP fetch below. */
    @Volatile var fetchOverride: (() -> String)? = null

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Pure: the first enabled season id (in [Season.ids] order) from a flags
     *  JSON, or null. An absent map or malformed input → null. */
    fun parseSeason(json: String?): String? {
        // The limit counts characters, not encoded bytes.
        if (json == null || json.length > MAX_BYTES) return null
        return try {
            val root = JSONObject(json)
            // Only schema 1 is accepted; a missing schema reads as -1.
            if (root.optInt("schema", -1) != 1) return null
            val seasons = root.optJSONObject("seasons") ?: return null
            // Keys outside Season.ids are ignored. Example: {"xmas":true,"ramadan":true} gives
            // "ramadan", because it comes first in Season.ids.
            Season.ids.firstOrNull { seasons.optBoolean(it, false) }
        } catch (_: Exception) {
            null
        }
    }

    /** True when [json] is a structurally valid flags file. */
    fun isValid(json: String?): Boolean {
        if (json == null || json.length > MAX_BYTES) return false
        return try {
            val root = JSONObject(json)
            root.optInt("schema", -1) == 1 && root.optJSONObject("seasons") != null
        } catch (_: Exception) { false }
    }

    /** The launcher alias name for [season], or "default" for null/unknown. */
    fun aliasFor(season: String?): String = season?.let { ALIAS[it] } ?: "default"

    /**
     * A season id missing from this map resolves to "default".
     */
    private val ALIAS = mapOf(
        "ramadan" to "ramadan", "fitr" to "eid_fitr", "adha" to "eid_adha",
        "xmas" to "christmas", "halloween" to "halloween", "valentine" to "valentine",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The last cached season id (null = default/off). */
    fun cachedSeason(ctx: Context): String? =
        prefs(ctx).getString(KEY_SEASON, null)?.takeIf { it in Season.ids }

    /** Launcher alias for the locally cached season. */
    fun aliasOverride(ctx: Context): String = aliasFor(cachedSeason(ctx))

    /** True for a debuggable build. */
    fun isDebuggable(ctx: Context): Boolean =
        ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Synchronous start: paint from the cached season, then align the
     * launcher alias with the same season. With no season cached, the colours and alias that
     * ThemeEngine.start applied from the stored theme stay.
     */
    fun start(ctx: Context) {
        // The palette and the launcher alias come from this one read, so they agree at startup.
        val cached = cachedSeason(ctx) ?: return
        Season.set(cached)
        LauncherIcons.apply(ctx, aliasFor(cached))
    }

    /** Fire-and-forget refresh. Non-forced calls re-check at most every 30
     *  min. On failure the cached season stands and [lastError] names the
     *  exception type. */
    fun refreshAsync(ctx: Context, force: Boolean = false) {
        // Only the application context is captured by the coroutine.
        val app = ctx.applicationContext
        if (!force) {
            val last = prefs(app).getLong(KEY_CHECKED, 0L)
            if (System.currentTimeMillis() - last < MIN_CHECK_MS) return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching also catches cancellation, which is kept out of lastError.
            runCatching { refreshNow(app) }
                .onFailure { if (it !is CancellationException) lastError = it.javaClass.simpleName }
        }
    }

    /**
     * Fetch the flags file, persist the season, apply it on the main thread and
     * hand the body to [UpdateCheck.onFetched]. Throws on fetch errors. Returns
     * whether the body was valid.
     */
    suspend fun refreshNow(app: Context): Boolean {
        // Stamped before the fetch, so a failed or invalid fetch also counts toward the 30-minute
        // throttle on non-forced calls.
        prefs(app).edit().putLong(KEY_CHECKED, System.currentTimeMillis()).apply()
        val body = fetch()
        // An invalid body leaves the cached season and the applied palette untouched, and returns
        // false instead of throwing.
        if (!isValid(body)) { lastError = "invalid flags file"; return false }
        val fresh = parseSeason(body)
        // Read before the write below, so this holds the previous cached value.
        val prior = cachedSeason(app)
        prefs(app).edit().apply {
            if (fresh == null) remove(KEY_SEASON) else putString(KEY_SEASON, fresh)
        }.apply()
        lastError = null
        // Season.set touches Compose snapshot state, so dispatch to the main thread.
        withContext(Dispatchers.Main) {
            // The palette is re-applied only when the cached season changed, so a palette set
            // through Season.fromUri stays when the file agrees with the cache.
            if (fresh != prior) Season.set(fresh)
            UpdateCheck.onFetched(app, body)
        }
        return true
    }

    private fun fetch(): String {
        // An override skips the HTTP client and ignores url.
        fetchOverride?.let { return it() }
        val req = Request.Builder().url(url)
            .header("Cache-Control", "no-cache")
            .build()
        // A non-2xx status throws, which refreshAsync records in lastError as
        // "IllegalArgumentException".
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalArgumentException("HTTP ${resp.code}")
            // A missing body becomes "", which isValid rejects.
            return resp.body?.string().orEmpty()
        }
    }
}
