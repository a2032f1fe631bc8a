package com.fenvitec.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

// Unwraps ContextWrappers until an Activity is found, or null if there is none.
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** Adaptive AdMob banner. Ads.start runs whenever the consent state changes,
 *  and an ad is requested only once Ads.canRequest allows it. It takes no
 *  height until an ad actually loads. */
@Composable
fun DiscoverAdBanner() {
    val context = LocalContext.current
    val activity = context.activity()
    // When ads are off for this context we exit before touching the SDK.
    if (activity == null || !Ads.enabledFor(context)) return
    // Keyed on the consent value, so Ads.start runs again whenever consent changes, not on every
    // recomposition.
    LaunchedEffect(Consent.ads.value) { Ads.start(activity) }
    // Until canRequest is true, no AdView is created and nothing is loaded.
    if (!Ads.canRequest.value) return

    var filled by remember { mutableStateOf(false) }
    val width = LocalConfiguration.current.screenWidthDp
    // Recomputed only when the screen width changes, for example on rotation.
    val size = remember(width) {
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (filled) Modifier.height(size.height.dp) else Modifier.height(0.dp)),
    ) {
        AndroidView(
            factory = { ctx ->
                AdView(ctx).apply {
                    setAdSize(size)
                    adUnitId = "ca-app-pub-3940256099942544/9214589741"
                    adListener = object : AdListener() {
                        override fun onAdLoaded() { filled = true }
                        // A failed load collapses the banner back to zero height.
                        override fun onAdFailedToLoad(e: LoadAdError) { filled = false }
                    }
                    // The factory runs only when the view is created, so recomposition does not
                    // request again.
                    loadAd(AdRequest.Builder().build())
                }
            },
            modifier = Modifier.fillMaxWidth(),
            onRelease = { it.destroy() },
        )
    }
}
