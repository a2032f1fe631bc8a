package com.fenvitec.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The profile gate and the over-18 attestation, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GateTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule { ctx ->
        Consent.accept(ctx, false)
        if (name.methodName == "profileGate") {
            signIn("g@example.com")
        } else {
            val id = homeUser("g@example.com")
            backend.table("account_eligibility").clear()
            if (name.methodName == "attestSuspended") backend.table("account_eligibility").add(JSONObject().put("user_id", id).put("suspended", true))
        }
    }
    private val ui get() = app.compose

    /**
     * Without a profile and photo the gate holds the account screen; once name, gender and a cropped
     * photo are saved, Continue moves on, also on a small phone.
     */
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun profileGate() {
        ui.waitFor("Complete your details first.")
        ui.waitFor("account-name").performTextInput("Mona")
        ui.onNodeWithTag("gender-female").performScrollTo().performClick()
        ui.onNodeWithTag("account-photo").performScrollTo().performClick()
        app.pickAndCropPhoto()
        ui.waitFor("account-draft-photo")
        ui.onNodeWithTag("account-save").performScrollTo().performClick()
        ui.waitFor("Your account changes were saved.")
        ui.onNodeWithTag("gate-continue").performClick()
        ui.waitFor("attest-submit")
        assertEquals("female", app.backend.table("account_profiles").single().getString("gender"))
        assertTrue(app.backend.avatars.containsKey("${Supa.session!!.userId}/avatar.jpg"))
    }

    /** A picked date and the ticked attestation are sent, and the now eligible user reaches home. */
    @Test fun attestAdult() {
        ui.waitFor("dob-pick").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2000, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ui.waitFor("2000-03-05")
        ui.onNodeWithTag("attest-check").performClick()
        ui.onNodeWithTag("attest-submit").performScrollTo().performClick()
        ui.waitFor("nav-tab-0")
        assertEquals("2000-03-05", app.backend.table("account_eligibility").single().getString("birth_date"))
    }

    /** A suspended account sees the suspension text instead of the form. */
    @Test fun attestSuspended() {
        ui.waitFor("access to these features is suspended")
    }
}
