package com.fenvitec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf

// First-run privacy consent. Stored on-device only.
object Consent {
    const val VERSION = 1 // bump to re-prompt after a meaningful policy change
    const val PRIVACY_URL = "https://policy.example/privacy"

    val accepted = mutableStateOf(false)
    val ads = mutableStateOf(false) // off unless explicitly enabled here

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("tayf_consent", Context.MODE_PRIVATE)

    fun load(c: Context) {
        val p = prefs(c)
        // A stored version below VERSION counts as not accepted, so raising VERSION re-prompts.
        accepted.value = p.getInt("v", 0) >= VERSION && p.getBoolean("accepted", false)
        // Ads stay off whenever consent is not current, even if "ads" was stored true.
        ads.value = accepted.value && p.getBoolean("ads", false)
    }

    fun accept(c: Context, adsOn: Boolean) {
        prefs(c).edit()
            .putInt("v", VERSION)
            .putBoolean("accepted", true)
            .putBoolean("ads", adsOn)
            .putLong("ts", System.currentTimeMillis())
            .apply()
        accepted.value = true
        ads.value = adsOn
    }

    fun setAds(c: Context, on: Boolean) {
        // This writes even without consent, but load masks it until consent is accepted.
        prefs(c).edit().putBoolean("ads", on).apply()
        ads.value = on
    }

    fun clear(c: Context) {
        prefs(c).edit().clear().apply()
        accepted.value = false
        ads.value = false
    }

    fun openPrivacy(c: Context) {
        // If no app can handle the view intent, the failure is swallowed and nothing opens.
        try {
            // NEW_TASK lets this start from a non-Activity context.
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }
}
