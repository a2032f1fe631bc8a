package com.fenvitec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * An available app update, as validated by [UpdateCheck.parse].
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,  // display-only; comparisons use versionCode
    val apkUrl: String,       // HTTPS + allowlisted host
    val minVersionCode: Long, // required force-update floor (0 = none)
    val notesEn: String,
    val notesAr: String,
)

object UpdateCheck {

    /** Hosts an update URL may point at: the update origin and its
     *  subdomains. Anything else (http, userinfo@host, look-alikes) is dropped
     *  so a tampered response can never lead the user anywhere else. */
    val ALLOWED_HOSTS = listOf("app-updates.example")

    fun hostAllowed(url: String): Boolean = try {
        val u = Uri.parse(url)
        u.scheme == "https" &&
            u.host != null &&
            ALLOWED_HOSTS.any { h -> u.host == h || u.host!!.endsWith(".$h") } &&
            u.userInfo == null
    } catch (e: Exception) {
        false
    }

    /**
     * Parse and strictly validate the `update` object.
     * Returns null on any anomaly (a bad/absent update block just produces no prompt).
     */
    fun parse(json: String?): UpdateInfo? {
        if (json == null) return null
        return try {
            val root = JSONObject(json)
            val u = root.optJSONObject("update") ?: return null
            val code = u.optLong("versionCode", -1)
            val apkUrl = u.optString("apkUrl", "")
            // An absent versionCode reads as -1 and is rejected here, along with 0.
            if (code <= 0) return null
            if (!hostAllowed(apkUrl)) return null
            val notes = u.optJSONObject("notes")
            UpdateInfo(
                versionCode = code,
                versionName = u.optString("versionName", "").take(32),
                apkUrl = apkUrl,
                minVersionCode = u.optLong("minVersionCode", 0).coerceAtLeast(0),
                notesEn = (notes?.optString("en", "") ?: "").take(300),
                notesAr = (notes?.optString("ar", "") ?: "").take(300),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** True when the published build is strictly newer than what's installed. */
    fun isNewer(info: UpdateInfo?, currentCode: Long): Boolean =
        info != null && info.versionCode > currentCode

    /** True when the installed build is below the forced-update floor. */
    fun isRequired(info: UpdateInfo, currentCode: Long): Boolean =
        info.minVersionCode > currentCode

    // ---- Live state ----

    private const val PREFS = "tayf_update"
    private const val KEY_DISMISSED_CODE = "dismissed_code"
    private const val KEY_DISMISSED_AT = "dismissed_at"
    private const val REMIND_AFTER_MS = 24L * 60 * 60 * 1000

    /** Installed version code; Long.MAX_VALUE when it can't be read, so nothing is offered. */
    fun currentCode(ctx: Context): Long =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }
        catch (e: Exception) { Long.MAX_VALUE }

    var available by mutableStateOf<UpdateInfo?>(null)
        internal set

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Forced updates always surface; optional ones respect the snooze. */
    fun shouldShow(ctx: Context, info: UpdateInfo, now: Long = System.currentTimeMillis()): Boolean {
        val current = currentCode(ctx)
        // An unreadable installed code (Long.MAX_VALUE) makes nothing newer, so nothing shows.
        if (!isNewer(info, current)) return false
        // Checked before the snooze prefs, so a forced update can never be dismissed.
        if (isRequired(info, current)) return true
        val p = prefs(ctx)
        // A newer versionCode than the snoozed one ignores the snooze. With nothing stored, the
        // default 0 never matches, since parse rejects codes of 0 or less.
        if (p.getLong(KEY_DISMISSED_CODE, 0) != info.versionCode) return true
        // An optional update snoozed for this same versionCode comes back once 24 hours have
        // passed, e.g. snoozed at t, shown again from t + 86,400,000 ms.
        return now - p.getLong(KEY_DISMISSED_AT, 0) >= REMIND_AFTER_MS
    }

    /** Snooze an optional update. Clears the in-memory one too (recomposes easily). */
    fun snooze(ctx: Context, info: UpdateInfo) {
        prefs(ctx).edit()
            .putLong(KEY_DISMISSED_CODE, info.versionCode)
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .apply()
        available = null
    }

    /** Publishes a promptable update from fetched JSON (or null). */
    fun onFetched(ctx: Context, json: String?) {
        val info = parse(json)
        // Any earlier prompt is cleared when the fetch gives null, fails to parse or should not
        // show.
        available = if (info != null && shouldShow(ctx, info)) info else null
    }

    /** Opens the APK URL in an external app. */
    fun open(ctx: Context, info: UpdateInfo): Boolean = try {
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }
}
