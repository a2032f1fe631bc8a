package com.fenvitec.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage

/** The account screen's jobs, from MainActivity's home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule { ctx ->
        Consent.accept(ctx, name.methodName == "privacyOptions")
        me = homeUser("me@example.com")
        if (name.methodName == "profile") {
            val other = backend.addUser("o@example.com", "secret123")
            backend.table("account_profiles").add(JSONObject().put("id", other).put("display_name", "O").put("username", "cairo1runner"))
        }
        UserMessagingPlatform.privacyOptionsRequired = name.methodName == "privacyOptions"
    }
    private var me = ""
    private val ui get() = app.compose

    @After fun adsDefault() { UserMessagingPlatform.privacyOptionsRequired = false }

    private fun openAccount() = ui.waitFor("nav-tab-3").performClick()

    /** The profile loads, the username is checked live, and Save stores name and username. */
    @Test fun profile() {
        openAccount()
        ui.waitUntilMain { runCatching { ui.onNodeWithTag("account-name").assert(hasText("Test")) }.isSuccess }
        ui.onNodeWithTag("account-username").performTextInput("Cairo1Runner")
        ui.waitFor("Taken")
        // "_" matches only itself, not any one character.
        ui.onNodeWithTag("account-username").performTextReplacement("cairo_runner")
        ui.waitFor("✓ Available")
        ui.onNodeWithTag("account-name").performTextReplacement("Mona")
        ui.onNodeWithTag("account-save").performScrollTo().performClick()
        ui.waitFor("Your account changes were saved.")
        val row = app.backend.table("account_profiles").first { it.getString("id") == me }
        assertEquals("Mona" to "cairo_runner", row.getString("display_name") to row.getString("username"))
    }

    /** A picked photo is cropped, previewed, and uploaded on Save into storage and the avatar cache. */
    @Test fun avatar() {
        openAccount()
        ui.waitFor("account-photo").performClick()
        app.pickAndCropPhoto()
        ui.waitFor("account-draft-photo")
        ui.onNodeWithTag("account-save").performScrollTo().performClick()
        ui.waitFor("Your account changes were saved.")
        assertArrayEquals(app.backend.avatars["$me/avatar.jpg"], AvatarCache.map[me])
        assertFalse(AvatarCache.map[me]!!.contentEquals(byteArrayOf(1)))
    }

    /** The crop preview covers the viewport at the size the saved crop uses, here for a photo smaller than it. */
    @Test fun cropPreviewCoversViewport() {
        openAccount()
        ui.waitFor("account-photo").performClick()
        app.pickPhoto(BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = java.awt.Color.RED; fillRect(0, 0, 100, 100) }
        })
        ui.waitForIdle()
        val vp = ui.onNodeWithTag("crop-viewport").fetchSemanticsNode().boundsInWindow
        val root = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread { root.draw(Canvas(shot)) }
        // A fifth of the way in from the viewport's left edge, inside the circle.
        assertEquals(Color.RED, shot.getPixel((vp.left + vp.width / 5).toInt(), vp.center.y.toInt()))
    }

    /** A picked mascot style becomes current and is saved for the next start. */
    @Test fun mascotStyle() {
        openAccount()
        // Scrolling to the text below the style row brings the row into view.
        ui.waitFor("Your account ID for invites").performScrollTo()
        ui.onNodeWithTag("mascot-4").performClick()
        assertEquals(4, MascotStyles.current().number)
        assertEquals(4, app.context.getSharedPreferences("tayf_ui", 0).getInt("mascot_style", 0))
    }

    /** The account ID is shown and copied to the clipboard. */
    @Test fun inviteId() {
        openAccount()
        ui.waitFor("invite-id").performScrollTo().assert(hasText(me))
        ui.onNodeWithTag("copy-id").performScrollTo().performClick()
        ui.waitFor("Your account ID was copied")
        assertEquals(me, app.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    /** The ads switch stores the choice; the ad stand-in asks for no privacy options entry. */
    @Test fun adsChoice() {
        openAccount()
        ui.waitFor("settings-ads-switch").performScrollTo().performClick()
        assertTrue(Consent.ads.value && Ads.enabledFor(app.context))
        assertTrue(app.context.getSharedPreferences("tayf_consent", 0).getBoolean("ads", false))
        assertTrue(ui.onAllNodesWithTag("account-privacy-options").fetchSemanticsNodes().isEmpty())
    }

    /** With the consent service asking for it, the privacy options entry shows and opens its form. */
    @Test fun privacyOptions() {
        ui.waitUntilMain { Ads.umpPrivacyOptionsRequired(app.context) }
        openAccount()
        ui.waitFor("account-privacy-options").performScrollTo().performClick()
        assertEquals(1, UserMessagingPlatform.privacyOptionsFormsShown)
    }

    /** Signing out returns to the login screen without a session or the session's cached avatars. */
    @Test fun signOut() {
        openAccount()
        ui.waitUntilMain { AvatarCache.map.containsKey(me) }
        ui.waitFor("account-signout").performScrollTo().performClick()
        ui.waitFor("login-google")
        assertNull(Supa.session)
        assertTrue(AvatarCache.map.isEmpty())
    }

    private fun confirmDelete() {
        ui.waitFor("account-delete").performScrollTo().performClick()
        ui.waitFor("delete-confirm-field").performTextReplacement("delete")
        ui.onNodeWithText("Delete forever").performClick()
    }

    /** The typed confirmation deletes the account on the server and signs out. */
    @Test fun deleteAccount() {
        openAccount()
        ui.waitUntilMain { AvatarCache.map.containsKey(me) }
        confirmDelete()
        ui.waitFor("login-google")
        assertNull(Supa.session)
        assertTrue(AvatarCache.map.isEmpty())
        assertNull(app.backend.auth.byEmail("me@example.com"))
    }

    /** Paused deletion and an owned group with members are explained, and the user stays signed in. */
    @Test fun deleteRefused() {
        openAccount()
        app.backend.deletionPaused = true
        confirmDelete()
        ui.waitFor("Account deletion is not switched on yet")
        app.backend.deletionPaused = false
        app.backend.table("social_groups").add(JSONObject().put("id", "g1").put("owner_id", me).put("kind", "group"))
        app.backend.table("social_members").add(JSONObject().put("group_id", "g1").put("user_id", "someone"))
        ui.onNodeWithText("Delete forever").performClick()
        ui.waitFor("You still own a group or outing")
        assertNotNull(Supa.session)
    }
}
