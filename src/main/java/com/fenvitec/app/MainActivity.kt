/*
 * Sets up the app's singletons in onCreate and then chooses the top-level screen. While Supa.init
 * keeps throwing SecureStorageException it shows a secure-storage error screen; until consent is
 * given it shows a consent screen, skipped on QA packages or when polling is off; otherwise it
 * shows AppRoot. Deep-link URIs from both the launch intent and onNewIntent go into
 * GoogleCallback.incoming, unless a debuggable build lets Season take them, and AppRoot collects
 * them to finish Google sign-in. AppRoot moves a string phase through checking, login, neterror
 * and home, after a season mascot splash when a season is active.
 */
package com.fenvitec.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed ahead of super.onCreate and every other start-up call, so it is in place
        // before any of them run.
        CrashLog.install(applicationContext)
        super.onCreate(savedInstanceState)
        // A SecureStorageException from Supa.init becomes a flag rather than a crash, and that
        // flag seeds secFailed below; any other exception still propagates out of onCreate.
        val secureError = try { Supa.init(applicationContext); false } catch (e: SecureStorageException) { true }
        ThemeEngine.start(applicationContext)
        RemoteFlags.start(applicationContext)
        MascotStyles.load(applicationContext)   // restore the saved mascot style
        // Record the launch intent's deep link; on debuggable builds a season link
        // is handled by Season instead.
        intent?.dataString?.let { if (!RemoteFlags.isDebuggable(applicationContext) || !Season.fromUri(it)) GoogleCallback.incoming.value = it }
        // The same tayf_ui file MascotStyles uses; here only the lang key is read and written,
        // holding en or ar.
        val prefs = applicationContext.getSharedPreferences("tayf_ui", Context.MODE_PRIVATE)
        Consent.load(applicationContext)
        // qa bypasses the consent gate: it is true for packages ending in .qa or when
        // TestFlags.pollingEnabled is false, and it is computed once per onCreate.
        val qa = applicationContext.packageName.endsWith(".qa") || !TestFlags.pollingEnabled

        setContent {
            // A stored value other than ar, or no value at all, starts in English; after the
            // activity is recreated, onCreate reads the preference again.
            var arabic by remember { mutableStateOf(prefs.getString("lang", "en") == "ar") }
            // Starts from the attempt made in onCreate; onRetry calls Supa.init again and stays on
            // the error screen while it still throws.
            var secFailed by remember { mutableStateOf(secureError) }
            TayfTheme(ar = arabic) {
                when {
                    secFailed -> SecureStorageErrorScreen(
                        onRetry = {
                            secFailed = try { Supa.init(applicationContext); false }
                                        catch (e: SecureStorageException) { true }
                        }
                    )
                    else -> {
                        // This check comes after the secure-storage case, so a storage failure
                        // shows its screen even before consent.
                        if (qa || Consent.accepted.value) {
                            AppRoot(arabic) { v ->
                                prefs.edit().putString("lang", if (v) "ar" else "en").apply()
                                // The preference is written first with apply, an asynchronous
                                // write, and then the state that TayfTheme and AppRoot read is
                                // updated.
                                arabic = v
                            }
                        } else {
                            // Declining finishes the activity; a language change here is saved the
                            // same way as in AppRoot.
                            ConsentScreen(
                                ar = arabic,
                                onLang = { v ->
                                    prefs.edit().putString("lang", if (v) "ar" else "en").apply()
                                    arabic = v
                                },
                                onDecline = { finish() }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both refreshes are requested on every onStart, including the first one straight after
        // the start calls in onCreate.
        ThemeEngine.refreshAsync(applicationContext)
        RemoteFlags.refreshAsync(applicationContext)
    }

    /** A deep link delivered to the already-running app — record its URI. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Same routing as the launch intent: on non-debuggable builds the || short-circuits so
        // Season.fromUri is never called, while on debuggable builds the URI reaches
        // GoogleCallback only when fromUri returns false.
        intent.dataString?.let { if (!RemoteFlags.isDebuggable(applicationContext) || !Season.fromUri(it)) GoogleCallback.incoming.value = it }
    }
}

/**
 * Dark full-screen message whose wording follows LocalStrings.ar; the retry button only calls
 * onRetry, so the caller decides whether the screen goes away.
 */
@Composable
fun SecureStorageErrorScreen(onRetry: () -> Unit) {
    val s = LocalStrings.current
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = if (s.ar) {
                "التخزين الآمن مش متاح على الجهاز ده دلوقتي. تسجيل الدخول متوقف لحماية حسابك."
            } else {
                "Secure storage is unavailable on this device right now. Sign-in is paused to protect your account."
            },
            color = Color(0xFFBDBDBD),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onRetry) { Text(s.retry, color = Color(0xFF9E9E9E)) }
    }
}

/**
 * Picks the screen from the phase string; two effects change phase, one for Google callbacks and
 * one for session restore, and a third only times the season splash.
 */
@Composable
fun AppRoot(ar: Boolean, onLang: (Boolean) -> Unit) {
    val s = LocalStrings.current
    val view = LocalView.current
    // System bar icons follow the lightness of the active season palette.
    SideEffect {
        (view.context as? Activity)?.let { act ->
            act.window?.let { window ->
                val c = WindowCompat.getInsetsController(window, view)
                // Light system bars are set only when a palette exists and its light flag is true;
                // a null palette is treated as dark.
                val light = Season.pal()?.light == true
                c.isAppearanceLightStatusBars = light
                c.isAppearanceLightNavigationBars = light
            }
        }
    }
    // "checking" shows a splash until the session is resolved.
    var phase by remember { mutableStateOf("checking") }
    // The network-error retry button increments this; because it keys the restore effect, each
    // change cancels that effect and launches it again.
    var retryAttempt by remember { mutableIntStateOf(0) }
    // Reason shown on the login screen when a Google sign-in failed.
    var authError by remember { mutableStateOf<String?>(null) }

    // Completes Google sign-in whenever a callback URL arrives.
    LaunchedEffect(Unit) {
        // Setting incoming back to null before the sign-in call marks the URL as consumed, so it
        // is handled once; the null value that follows is skipped by the check above.
        GoogleCallback.incoming.collect { url ->
            if (url == null) return@collect
            GoogleCallback.incoming.value = null   // consume it
            try {
                // Only the auth callback prefix switches to the splash while sign-in completes;
                // any other URL keeps the current screen until the result is known.
                if (url.startsWith("com.fenvitec.app://auth/callback")) phase = "checking"
                val success = Supa.finishGoogleAuth(url)
                if (success) {
                    authError = null
                    phase = "home"
                } else {
                    // A cancelled or empty callback falls back to the current session state.
                    phase = if (Supa.session != null) "home" else "login"
                }
            } catch (e: NetworkException) {
                authError = "net"
                phase = "login"
            } catch (e: Exception) { if (e is CancellationException) throw e
                authError = (e.message ?: "error").take(160)
                phase = "login"
            }
        }
    }

    // Restores the stored session; re-runs on every retry.
    LaunchedEffect(retryAttempt) {
        // With no stored session there is nothing to restore, so this goes straight to login; it
        // also runs on first composition with retryAttempt at 0.
        if (Supa.session == null) { phase = "login"; return@LaunchedEffect }
        phase = "checking"
        try {
            Supa.restore()
            phase = "home"
        } catch (e: Supa.StaleAuthException) {
            // A newer sign-in superseded this one: leave the phase as it is.
        } catch (e: NetworkException) {
            // Network failure keeps the stored session and offers a retry.
            phase = "neterror"
        } catch (e: ApiException) {
            // Only a rejected session signs the user out.
            if (Supa.isInvalidSession(e)) { Supa.signOut(); phase = "login" } else phase = "neterror"
        }
    }
    // An active season shows its mascot splash for a moment before the normal screens.
    var held by remember { mutableStateOf(Season.id == null) }
    LaunchedEffect(Unit) {
        // held starts true when no season is active, so this does nothing; otherwise the splash
        // stays up for 3400 ms.
        if (!held) { delay(3400); held = true }
    }
    // Season.id is read again here, so if it has become null the splash is skipped even while held
    // is still false.
    val id = Season.id
    if (id != null && !held) {
        Box(
            Modifier.fillMaxSize().background(SeasonMascot.bg(id, true)),
            contentAlignment = Alignment.Center,
        ) { SeasonMascotView(id, true, 128.dp) }
        // The early return skips the main Box, UpdateDialog included, while the splash is up; the
        // session effects were already launched, so phase keeps changing underneath.
        return
    }
    Box(Modifier.fillMaxSize().background(TayfColors.bg), contentAlignment = Alignment.TopStart) {
        val ctx = LocalContext.current
        // Composed in every phase, outside the when, so it can appear over the splash, login,
        // error or home content.
        UpdateDialog(ar, ctx)
        when (phase) {
            "checking" -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                TayfoMark(64.dp)
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = TayfColors.blue,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.height(8.dp))
                Text(s.checking, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
            }
            "neterror" -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                TayfoMark(64.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    s.noConnection,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { retryAttempt++ }) { Text(s.retry, color = TayfColors.blue) }
            }
            "login" -> LoginScreen(onSuccess = { phase = "home" }, authError = authError, ar = ar, onLang = onLang)
            else -> GateScreen(ar, onLang, onSignedOut = { phase = "login" }) {
                // Any phase not matched above lands here, and the only other value the code sets
                // is home; both sign-out callbacks send the user back to login.
                HomeScreen(ar, onLang, onSignedOut = { phase = "login" })
            }
        }
    }
}
