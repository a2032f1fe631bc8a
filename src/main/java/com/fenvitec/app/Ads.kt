/*
 * Gates ad loading behind the app's consent flags and UMP consent, then starts the Mobile Ads SDK
 * at most once. start requests a consent update, may show the consent form, and calls init when
 * ads are allowed. init then sets canRequest.
 */
package com.fenvitec.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/** AdMob + UMP gating. Ads start only when polling is enabled and the user accepted privacy + "ads" preference. */
object Ads {
    /**
     * Set to true only inside the MobileAds initialization callback, and composables that read it
     * recompose at that point.
     */
    val canRequest: MutableState<Boolean> = mutableStateOf(false)

    private val started = AtomicBoolean(false)
    private val inited = AtomicBoolean(false)

    fun enabledFor(ctx: Context): Boolean =
        TestFlags.pollingEnabled &&
            !ctx.packageName.endsWith(".qa") && Consent.accepted.value && Consent.ads.value

    fun start(activity: Activity) {
        if (!enabledFor(activity)) return
        // Blocks overlapping consent requests. The flag is cleared only when the update fails, so
        // a later start can retry.
        if (!started.compareAndSet(false, true)) return
        val ci = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        ci.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
                if (ci.canRequestAds()) init(activity)
            }
            // This is also checked right away, since earlier consent may already allow ads. The
            // inited flag keeps init from running twice.
            if (ci.canRequestAds()) init(activity)
        }, { _ ->
            // the consent update failed — allow another start
            started.set(false)
        })
    }

    private fun init(ctx: Context) {
        if (!inited.compareAndSet(false, true)) return
        MobileAds.initialize(ctx.applicationContext) { canRequest.value = true }
    }

    fun umpPrivacyOptionsRequired(ctx: Context): Boolean {
        val ci = UserMessagingPlatform.getConsentInformation(ctx)
        return ci.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    fun showPrivacyOptions(activity: Activity) {
        // The form's result is ignored, and consent state is not read again here.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { _ -> }
    }
}
