package com.fenvitec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

/** Sign-up, login, Google sign-in and session restore, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule { ctx ->
        Consent.accept(ctx, false)
        when (name.methodName) {
            "logIn" -> { homeUser("a@example.com"); Supa.signOut() }
            "sessionRestored" -> homeUser("a@example.com")
            "restoreOfflineThenRetry" -> { homeUser("a@example.com"); backend.stop() }
            "restoreRejected" -> backend.auth.delete(homeUser("a@example.com"))
            "secureStorageRetry" -> File(ctx.filesDir, "supa_session.json").writeText("{not json")
        }
    }
    private val ui get() = app.compose

    private fun emailForm(email: String, password: String) {
        ui.waitFor("login-email-toggle").performClick()
        ui.waitFor("login-email").performTextInput(email)
        ui.onNodeWithTag("login-password").performTextInput(password)
    }

    /** Sign-up shows the check-your-email note; signing up again shows the server's message. */
    @Test fun signUp() {
        emailForm("new@example.com", "secret123")
        ui.onNodeWithTag("login-signup").performScrollTo().performClick()
        ui.waitFor("Check your inbox")
        assertNotNull(app.backend.auth.byEmail("new@example.com"))
        ui.onNodeWithTag("login-signup").performClick()
        ui.waitFor("User already registered")
    }

    /** A wrong password shows the server's message; the right one opens the home screen. */
    @Test fun logIn() {
        emailForm("a@example.com", "wrong-pass")
        ui.onNodeWithTag("login-submit").performScrollTo().performClick()
        ui.waitFor("Invalid login credentials")
        ui.onNodeWithTag("login-password").performTextReplacement("secret123")
        ui.onNodeWithTag("login-submit").performClick()
        ui.waitFor("nav-tab-0")
        assertEquals(app.backend.auth.byEmail("a@example.com")!!.id, Supa.session?.userId)
    }

    /** The Google button opens the sign-in page; its callback link signs the new user in. */
    @Test fun googleSignIn() {
        ui.waitFor("login-google").performClick()
        val page = shadowOf(ui.activity.application).nextStartedActivity.dataString!!
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        // A new Google account has no profile yet, so the profile gate follows.
        ui.waitFor("gate-continue")
        assertEquals(app.backend.auth.byEmail(app.backend.googleEmail)!!.id, Supa.session?.userId)
    }

    /** A stored session is restored at launch straight into the home screen. */
    @Test fun sessionRestored() {
        ui.waitFor("nav-tab-0")
        assertNotNull(Supa.session)
    }

    /** With the server unreachable the session stays and Retry restores it once the server is back. */
    @Test fun restoreOfflineThenRetry() {
        ui.waitFor("Can't reach the server")
        assertNotNull(Supa.session)
        app.backend.start(URI(app.url).port)
        ui.waitFor("Retry").performClick()
        ui.waitFor("nav-tab-0")
    }

    /** A session the server rejects signs the user out to the login screen. */
    @Test fun restoreRejected() {
        ui.waitFor("login-google")
        assertNull(Supa.session)
    }

    /** Unreadable secure storage shows its own screen; Retry reads it again. */
    @Test fun secureStorageRetry() {
        ui.waitFor("Secure storage is unavailable")
        File(app.context.filesDir, "supa_session.json").delete()
        ui.waitFor("Retry").performClick()
        ui.waitFor("login-google")
    }
}
