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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and every other startup call, so it is in place first.
        CrashLog.install(applicationContext)
        super.onCreate(savedInstanceState)
        // Only a SecureStorageException turns into the flag that shows the retry screen; any other
        // exception from Supa.init still propagates.
        val secureError = try { Supa.init(applicationContext); false } catch (e: SecureStorageException) { true }
        ThemeEngine.start(applicationContext)
        RemoteFlags.start(applicationContext)
        MascotStyles.load(applicationContext)   // restore the saved mascot style
        // Record the launch intent's deep link; on debuggable builds a season link
        // is handled by Season instead.
        intent?.dataString?.let { if (!RemoteFlags.isDebuggable(applicationContext) || !Season.fromUri(it)) GoogleCallback.incoming.value = it }
        // MascotStyles keeps its saved style in this same file, next to the "lang" key.
        val prefs = applicationContext.getSharedPreferences("tayf_ui", Context.MODE_PRIVATE)
        // Consent is skipped on QA builds and when polling is disabled.
        Consent.load(applicationContext)
        // Consent is bypassed when the package name ends in ".qa" or polling is disabled.
        val qa = applicationContext.packageName.endsWith(".qa") || !TestFlags.pollingEnabled

        setContent {
            // Only a stored "ar" selects Arabic; a missing or any other value means English.
            var arabic by remember { mutableStateOf(prefs.getString("lang", "en") == "ar") }
            var secFailed by remember { mutableStateOf(secureError) }
            TayfTheme(arabic = arabic) {
                when {
                    secFailed -> SecureStorageErrorScreen(
                        onRetry = {
                            secFailed = try { Supa.init(applicationContext); false }
                                        catch (e: SecureStorageException) { true }
                        }
                    )
                    else -> {
                        if (qa || Consent.accepted.value) {
                            // The choice is saved before the state changes, so the next launch
                            // opens in the same language.
                            AppRoot(arabic) { v ->
                                prefs.edit().putString("lang", if (v) "ar" else "en").apply()
                                arabic = v
                            }
                        } else {
                            ConsentScreen(
                                arabic = arabic,
                                onToggleLang = { v ->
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
        // Runs each time the activity is started again, not only at creation.
        ThemeEngine.refreshAsync(applicationContext)
        RemoteFlags.refreshAsync(applicationContext)
    }

    /** A deep link delivered to the already-running app — record its URI. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { if (!RemoteFlags.isDebuggable(applicationContext) || !Season.fromUri(it)) GoogleCallback.incoming.value = it }
    }
}
