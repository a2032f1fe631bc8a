// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry here
// serves: only the members Ads.kt calls. There is no consent form to show: once the consent info has
// been updated, the user counts as outside any region that needs one, so ads may be requested and
// privacy options are not required.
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

    /** UNKNOWN until the first update, NOT_REQUIRED after it. */
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.NOT_REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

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

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    /** No form is ever required, so it is dismissed at once without error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    /** Privacy options are never required, so showing them reports that there is no form. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(FormError(2, "Privacy options form is not required."))
    }
}
