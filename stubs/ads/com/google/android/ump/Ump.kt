// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry here
// serves: only the members Ads.kt calls. There is no consent form to show: once the consent info has
// been updated, ads may be requested, and privacy options are required only while
// UserMessagingPlatform.privacyOptionsRequired is set (as for a user in a region that needs a form).
package com.google.android.ump

import android.app.Activity
import android.content.Context

/** Error handed to the UMP callbacks. */
class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    @Volatile private var updated = false

    /** UNKNOWN until the first update, then REQUIRED or NOT_REQUIRED as the setting says. */
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = when {
            !updated -> PrivacyOptionsRequirementStatus.UNKNOWN
            UserMessagingPlatform.privacyOptionsRequired -> PrivacyOptionsRequirementStatus.REQUIRED
            else -> PrivacyOptionsRequirementStatus.NOT_REQUIRED
        }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        if (activity.isFinishing) {
            onFailure.onConsentInfoUpdateFailure(FormError(1, "Activity is finishing."))
            return
        }
        updated = true
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun canRequestAds(): Boolean = updated
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    private val info = ConsentInformation()

    /** Off by default; when set, privacy options are required once the consent info is updated. */
    @Volatile var privacyOptionsRequired = false

    /** How often the privacy options form was shown. */
    @Volatile var privacyOptionsFormsShown = 0

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    /** No form is ever required, so it is dismissed at once without error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    /** Shows the form, which is dismissed at once without error, when privacy options are required. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (info.privacyOptionsRequirementStatus != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(FormError(2, "Privacy options form is not required."))
            return
        }
        privacyOptionsFormsShown++
        listener.onConsentFormDismissed(null)
    }
}
