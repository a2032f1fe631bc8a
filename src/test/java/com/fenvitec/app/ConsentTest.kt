package com.fenvitec.app

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, first-run consent and the language choice, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule { ctx ->
        if (name.methodName == "startRestoresLookWithSplash") {
            Consent.accept(ctx, false)
            ctx.getSharedPreferences("tayf_flags", 0).edit().putString("season", "ramadan").commit()
            ctx.getSharedPreferences("tayf_ui", 0).edit().putInt("mascot_style", 7).commit()
        }
    }

    /** The start restores the saved season and mascot; the season's splash shows before the login screen. */
    @Test fun startRestoresLookWithSplash() {
        val ui = app.compose
        // The season's art keeps animating, so time is advanced by hand.
        ui.mainClock.autoAdvance = false
        assertEquals("ramadan", Season.id)
        assertEquals(7, MascotStyles.current().number)
        assertTrue(ui.onAllNodesWithTag("login-google").fetchSemanticsNodes().isEmpty())
        ui.mainClock.advanceTimeBy(3_500)
        ui.onNodeWithTag("login-google").assertExists()
        Season.set(null)
    }

    /** The ads switch and the privacy link; agreeing stores the choice and opens the app. */
    @Test fun consentWithAds() {
        val ui = app.compose
        ui.waitFor("Your data and your choices")
        ui.waitFor("consent-ads-switch").performScrollTo().performClick()
        ui.onNodeWithText("Read the privacy policy").performScrollTo().performClick()
        assertEquals(Consent.PRIVACY_URL, shadowOf(ui.activity.application).nextStartedActivity.dataString)
        ui.onNodeWithTag("consent-accept").performClick()
        ui.waitFor("login-google")
        assertTrue(Consent.ads.value)
        assertTrue(app.context.getSharedPreferences("tayf_consent", 0).getBoolean("ads", false))
    }

    /** Declining closes the app without storing consent. */
    @Test fun declineFinishes() {
        val act = app.compose.activity
        app.compose.waitFor("consent-decline").performClick()
        assertTrue(act.isFinishing)
        assertFalse(Consent.accepted.value)
    }

    /** The language picked on consent is saved, reopens right-to-left, and login switches it back. */
    @Test fun languageSavedAcrossLaunches() {
        val ui = app.compose
        ui.waitFor("consent-lang").performClick()
        ui.waitFor("موافق وأكمل")
        assertEquals("ar", app.context.getSharedPreferences("tayf_ui", 0).getString("lang", null))
        ui.activityRule.scenario.recreate()
        ui.waitFor("موافق وأكمل")
        // The toggle sits at the row's end, which is the left side in right-to-left layout.
        val width = ui.onRoot().fetchSemanticsNode().size.width
        assertTrue(ui.onNodeWithTag("consent-lang").fetchSemanticsNode().boundsInRoot.right < width / 2)
        ui.onNodeWithTag("consent-accept").performClick()
        ui.waitFor("كمّل بحساب Google")
        ui.waitFor("login-lang").performClick()
        ui.waitFor("Continue with Google")
        assertEquals("en", app.context.getSharedPreferences("tayf_ui", 0).getString("lang", null))
    }
}
