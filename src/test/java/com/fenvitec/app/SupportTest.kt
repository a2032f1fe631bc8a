/*
 * Runs the support features through MainActivity, with an owner email given to AppRule. Setup
 * reads the test name and either signs in an ordinary user, or seeds one user's thread with a
 * single user message and signs in as the owner. The user test opens a new thread and sends the
 * first message. The owner test reads that thread, replies, and checks its status label. The last
 * test renders AdminScreen directly for a non-owner.
 */
package com.fenvitec.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's support chat and the owner dashboard, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule(owner = "owner@example.com") { ctx ->
        Consent.accept(ctx, false)
        if (name.methodName == "ownerDashboard") {
            val user = backend.addUser("user@example.com", "secret123")
            // Thread t1 has only a message from the user, which is why the dashboard first lists
            // it as waiting for a reply.
            backend.table("support_threads").add(JSONObject().put("id", "t1").put("user_id", user).put("created_at", "2026-01-01T10:00:00+00:00"))
            backend.table("support_messages").add(JSONObject().put("id", "m1").put("thread_id", "t1").put("sender", "user")
                .put("body", "The map is blank").put("created_at", "2026-01-01T10:00:00+00:00"))
            homeUser("owner@example.com")
        } else homeUser("user@example.com")
    }

    private fun openAccount() {
        app.compose.waitFor("My account").performClick()
    }

    @Test fun userSupportChat() {
        val ui = app.compose
        openAccount()
        ui.waitFor("account-support").performScrollTo().performClick()
        ui.waitFor("support-start").performClick()
        ui.waitFor("Leave your question")
        // Starting the chat creates exactly one thread row before any message is sent.
        val thread = app.backend.table("support_threads").single()
        ui.waitFor("support-input").performTextInput("Where is my invite?")
        ui.waitFor("support-send").performClick()
        ui.waitFor("Where is my invite?")
        // The empty-thread hint disappears once a message exists.
        ui.waitGone("Leave your question")
        assertEquals(thread.getString("id"), app.backend.table("support_messages").single().getString("thread_id"))
    }

    @Test fun ownerDashboard() {
        val ui = app.compose
        openAccount()
        ui.waitFor("account-admin").performScrollTo().performClick()
        ui.waitFor("Support conversations")
        ui.waitFor("Waiting for a reply")
        ui.waitFor("admin-thread-t1").performScrollTo().performClick()
        ui.waitFor("The map is blank")
        ui.waitFor("admin-reply-input").performTextInput("Try again now")
        ui.waitFor("admin-reply-send").performClick()
        // Waits until there are two rows: the seeded user message and the owner's reply.
        ui.waitUntilMain { app.backend.table("support_messages").size == 2 }
        assertEquals("owner", app.backend.table("support_messages").last().getString("sender"))
        ui.waitFor("admin-thread-back").performClick()
        // Back on the list, the replied thread is labelled Answered.
        ui.waitFor("Answered")
    }

    @Test fun dashboardNotAvailableToOthers() {
        val ui = app.compose
        ui.waitFor("My account")
        // Replaces the activity's content with AdminScreen alone, skipping the account screen. The
        // screen itself must show the unavailable state to a signed-in user who is not the owner.
        ui.activity.runOnUiThread { ui.activity.setContent { TayfTheme(ar = false) { AdminScreen {} } } }
        ui.waitFor("admin-unavailable")
    }
}
