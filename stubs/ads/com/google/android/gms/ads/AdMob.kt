// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which Maven Central does not serve:
// only the members Ads.kt and DiscoverAdBanner.kt call. No ad network is reached: initialization completes at
// once and every banner request ends in "no fill", so the banner keeps zero height.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

/** Status handed to [OnInitializationCompleteListener]; the stand-in has no adapters to report. */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @Volatile private var status: InitializationStatus? = null

    /** Initializes once per process and reports completion to [listener]. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val s = status ?: InitializationStatus().also { status = it }
        listener.onInitializationComplete(s)
    }
}

/** Banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** Anchored adaptive banner: about 15% of the width, kept between 50 and 90 dp high. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 15 / 100).coerceIn(50, 90))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Why an ad request failed, with AdMob's error codes (3 = no fill). */
class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}

/** A plain, empty view in place of the banner: [loadAd] ends in "no fill". */
class AdView(context: Context) : View(context) {
    private var size: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    private var destroyed = false

    fun setAdSize(s: AdSize) { size = s }

    fun loadAd(request: AdRequest) {
        if (destroyed) return
        val error = if (size == null || adUnitId.isBlank()) LoadAdError(1, "Invalid request: ad size and ad unit ID must be set.")
            else LoadAdError(3, "No fill.")
        post { if (!destroyed) adListener.onAdFailedToLoad(error) }
    }

    fun destroy() { destroyed = true }
}
