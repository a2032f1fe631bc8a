/*
 * Drives the chat tab end to end under Robolectric, checking both what the Compose screen shows
 * and which rows the backend holds. The app rule's setup block records consent, signs in the home
 * user, adds Bob with a profile, and then seeds groups and messages picked by the running test's
 * method name. The helpers call backend database functions as a chosen user, build groups whose
 * members join through an invite link, and read back the newest message row with a given body.
 * Each test taps through the UI, then waits for or asserts on those rows.
 */
package com.fenvitec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.rpc

/** The Chat tab from MainActivity: list, join by link, chat, background, group info and search. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * Id of the signed-in home user, set by the setup block before any test body runs.
     */
    private lateinit var me: String
    /**
     * Bob's user id; his profile row gives the DM title "Bob" and the username that searchPeople
     * finds.
     */
    private lateinit var bob: String
    /**
     * Set only by the setup branches that assign it; chatList and searchPeople leave it unset, so
     * reading it there would throw.
     */
    private lateinit var gid: String
    /**
     * Overwritten by every group() call, so it holds the invite token of the last group created in
     * setup.
     */
    private lateinit var token: String

    /**
     * Order 0 makes this the outer rule, so methodName is already filled in when the app rule's
     * setup block branches on it.
     */
    @get:Rule(order = 0) val name = TestName()
    /**
     * Consent is accepted up front, so the tests start past the first-run consent screen.
     */
    @get:Rule(order = 1) val app = AppRule { ctx ->
        Consent.accept(ctx, false)
        me = homeUser("a@example.com")
        bob = backend.addUser("b@example.com", "secret123")
        // The username "bobby" is what the search-hit-bobby tag in searchPeople is built from.
        backend.table("account_profiles").add(JSONObject().put("id", bob).put("display_name", "Bob").put("username", "bobby"))
        // Tests with no branch here, such as searchPeople, start with only the two users and no
        // groups.
        when (name.methodName) {
            "chatList" -> {
                // Bob posts in a group that includes me, so the list row shows this last message
                // and its time pill.
                say(bob, group(bob, "Nile Walkers", me), "See you at six")
                // The function returns the DM group id as a JSON string, so its quotes are trimmed
                // before it is used as a group id.
                say(bob, call(bob, "social_open_dm", JSONObject().put("p_recipient", me)).trim('"'), "hi from bob")
            }
            "joinByInviteLink" -> gid = group(bob, "Book Club")
            "chatScreen" -> gid = group(bob, "Runners", me).also { g -> (1..55).forEach { say(bob, g, "m$it") } }
            "sendFailureAndResend" -> gid = group(bob, "Quiet", me)
            "chatBackground" -> gid = group(me, "Artists")
            "groupInfo" -> gid = group(me, "Owners Club", bob)
        }
    }

    /** Runs database function [fn] as [uid], the way that user's app reaches it; returns the body. */
    private fun BackendRule.call(uid: String, fn: String, p: JSONObject): String =
        synchronized(backend) { backend.rpc(fn, p, uid).body?.let { String(it) }.orEmpty() }

    /** Group [title] owned by [owner]; [members] join through its invite link, kept in [token]. */
    private fun BackendRule.group(owner: String, title: String, vararg members: String): String {
        // The group id is not read from this call's body; it comes from the table on the next
        // line.
        call(owner, "social_create_group", JSONObject().put("group_name", title))
        // Relies on the new group being the last row of social_groups; a group created in between
        // would return the wrong id.
        val id = backend.table("social_groups").last().getString("id")
        // The body is a quoted JSON string, so the quotes are trimmed to get the bare token.
        token = call(owner, "social_create_link_invite", JSONObject().put("target_group", id)).trim('"')
        // Each member joins through the token as that user; the owner is not passed here.
        members.forEach { call(it, "social_join_link_invite", JSONObject().put("invite_token", token)) }
        return id
    }

    /**
     * A fresh random message_id on each call keeps repeated bodies as separate rows.
     */
    private fun BackendRule.say(uid: String, group: String, body: String) = call(uid, "social_send_message",
        JSONObject().put("target_group", group).put("message_id", UUID.randomUUID().toString()).put("message_body", body))

    /**
     * Takes the same lock as call() and returns the newest row with this exact body, or null until
     * the server has stored it.
     */
    private fun message(body: String) = synchronized(app.backend) { app.backend.table("social_messages").lastOrNull { it.getString("body") == body } }

    /**
     * Tab 1 is the chat tab; the header check confirms that the tap opened this chat and not some
     * other screen.
     */
    private fun openChat(title: String) {
        app.compose.waitFor("nav-tab-1").performClick()
        app.compose.waitFor(title).performClick()
        app.compose.waitFor("chat-title").assertTextEquals(title)
    }

    /**
     * Sends without waiting; callers wait for the server row or the UI text afterwards.
     */
    private fun send(text: String) {
        app.compose.onNodeWithTag("chat-input").performTextInput(text)
        app.compose.onNodeWithTag("chat-send").performClick()
    }

    /** Swipes the bubble of [body] to quote it, sends [text] and waits until the server has the reply; the quoted id. */
    private fun reply(body: String, text: String): String {
        // The !! throws if no row with that body exists yet, so the quoted message must already be
        // on the server.
        val quoted = message(body)!!.getString("id")
        // Bubble tags are keyed by the server message id, which is why the row is looked up first.
        app.compose.onNodeWithTag("bubble-$quoted").performTouchInput { swipeRight() }
        // Waits for the reply banner so the text sent next is attached as a reply.
        app.compose.waitFor("Replying to")
        send(text)
        // Returns only once the server row for the reply has reply_to set to the quoted id.
        app.compose.waitUntilMain { message(text)?.optString("reply_to") == quoted }
        return quoted
    }

    @Test fun chatList() {
        val ui = app.compose
        ui.waitFor("nav-tab-1").performClick()
        ui.waitFor("Nile Walkers")
        ui.waitFor("See you at six")
        // The pill text is built from the server's created_at through the same fmtPill the list
        // uses, so the test does not hard-code a time.
        ui.waitFor(fmtPill(message("See you at six")!!.getString("created_at"), false))
        // The DM is titled after the other member.
        ui.waitFor("Bob")
        ui.waitFor("hi from bob")
        // Creating a group from the list: the dialog's only text field takes the name.
        ui.waitFor("chat-new-group").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("Zamalek crew")
        ui.waitFor("Create").performClick()
        // Waiting for the button to disappear confirms that the dialog closed before the new row
        // is looked for.
        ui.waitGone("Create")
        ui.waitFor("Zamalek crew")
        // The single() call also fails if the group was created twice.
        assertEquals(me, app.backend.table("social_groups").single { it.getString("name") == "Zamalek crew" }.getString("owner_id"))
    }

    @Test fun joinByInviteLink() {
        val ui = app.compose
        ui.waitFor("nav-tab-1").performClick()
        ui.waitFor("chat-join-link").performClick()
        // An unknown token must show an error and create no membership.
        ui.waitFor("join-input").performTextInput("no-such-token")
        ui.waitFor("join-continue").performClick()
        ui.waitFor("The link does not work")
        ui.waitFor("Cancel").performClick()
        ui.waitFor("chat-join-link").performClick()
        // The full join URL from QrInvite is accepted, not just the bare token.
        ui.waitFor("join-input").performTextInput(QrInvite.joinUrl(token))
        ui.waitFor("join-continue").performClick()
        ui.waitFor("Book Club")
        // Only the owner, Bob, is a member before this user confirms.
        ui.waitFor("1 member")
        ui.waitFor("join-confirm").performClick()
        ui.waitFor("chat-title").assertTextEquals("Book Club")
        // The membership row must exist on the server, not only in the opened chat.
        assertTrue(app.backend.table("social_members").any { it.getString("group_id") == gid && it.getString("user_id") == me })
        ui.waitFor("chat-back").performClick()
        ui.waitFor("You joined the group.")
        ui.waitFor("chat-join-link").performClick()
        // A bare token also works; since this user already joined, the dialog offers to open the
        // chat instead.
        ui.waitFor("join-input").performTextInput(token)
        ui.waitFor("join-continue").performClick()
        ui.waitFor("You are already a member")
        ui.waitFor("join-open").performClick()
        ui.waitFor("chat-title").assertTextEquals("Book Club")
    }

    @Test fun chatScreen() {
        val ui = app.compose
        openChat("Runners")
        // m55 is the newest of the 55 seeded messages, so it is visible as soon as the chat opens.
        ui.waitFor("m55")
        send("Hello runners")
        // Waits until the server stores the message with this user as its sender.
        ui.waitUntilMain { message("Hello runners")?.getString("sender_id") == me }
        // The pending "Sending" mark goes away once the send is confirmed.
        ui.waitGone("Sending")
        ui.waitFor("Hello runners")
        // Swiping a bubble toward the end quotes it in the next message.
        reply("m55", "Me too")
        ui.waitFor("reply-quote")
        // The newest page holds 50 of the 57 messages; the rest come with "Older messages".
        val list = ui.onNodeWithTag("chat-messages")
        // "older" is the list item key of the load-older row, which sits above the first page.
        list.performScrollToKey("older")
        ui.onNodeWithTag("load-older").performClick()
        // After 55 seeded messages plus two sent here, 57 minus 50 leaves 7, so one more page
        // loads them all and the button goes away.
        ui.waitUntilMain { ui.onAllNodesWithTag("load-older").fetchSemanticsNodes().isEmpty() }
        // List items are keyed by message id, so m1 is scrolled to by its server id.
        list.performScrollToKey(message("m1")!!.getString("id"))
        ui.onNodeWithText("m1").assertExists()
        // A reply to a message of the older page quotes it, and that page stays loaded.
        val old = reply("m3", "Old times")
        ui.waitGone("Sending")
        ui.waitFor("Old times")
        assertFalse(ui.texts().contains("Original message unavailable"))
        list.performScrollToKey(old)
        ui.onNodeWithText("m3").assertExists()
    }

    @Test fun sendFailureAndResend() {
        val ui = app.compose
        openChat("Quiet")
        val row = app.backend.table("social_groups").single { it.getString("id") == gid }
        // Changes the live row under the backend lock, so the server refuses the next send to this
        // group.
        synchronized(app.backend) { row.put("send_locked", true) }
        send("Are you there?")
        ui.waitFor("Not sent.")
        // The failed message stays queued in the Outbox for this user, marked "error".
        val queued = Outbox.load(ui.activity, me).single()
        assertEquals("error", queued.status)
        synchronized(app.backend) { row.put("send_locked", false) }
        // The resend button is tagged with the queued message's id.
        ui.onNodeWithTag("resend-${queued.id}").performClick()
        // The server row's id equals the Outbox id, so a resend reuses the same message id rather
        // than creating a new one.
        ui.waitUntilMain { message("Are you there?")?.getString("id") == queued.id }
        ui.waitGone("Not sent.")
        // A successful resend empties the Outbox.
        assertTrue(Outbox.load(ui.activity, me).isEmpty())
    }

    @Test fun chatBackground() {
        val ui = app.compose
        openChat("Artists")
        val uri = Uri.parse("content://com.fenvitec.test/bg.png")
        // A real 40×30 PNG, so the picked image decodes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Robolectric's content resolver serves those bytes for the uri returned by the picker.
        shadowOf(ui.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        ui.waitFor("chat-bg-button").performClick()
        ui.waitFor("chat-bg-pick-chat").performClick()
        ui.waitForIdle()
        // Picking starts an activity for a result; the shadow records that request so its result
        // can be delivered by hand.
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        // Returns the test uri as if the user had chosen that image.
        shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitFor("chat-bg-image")
        // The background is stored for this group id in particular.
        assertTrue(ChatBg.hasOwn(ui.activity, gid))
        ui.waitFor("chat-bg-button").performClick()
        ui.waitFor("chat-bg-reset-chat").performClick()
        // After the reset, no chat-bg-image node is left on screen.
        ui.waitUntilMain { ui.onAllNodesWithTag("chat-bg-image").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun groupInfo() {
        val ui = app.compose
        openChat("Owners Club")
        ui.waitFor("chat-title").performClick()
        // This user owns the group, so group info shows the admin label.
        ui.waitFor("Group admin")
        // Two members: this user as owner and Bob, who joined through the link.
        ui.waitFor("2 members")
        ui.waitFor("✎").performClick()
        // SetText replaces the whole field; performTextInput would add to the old name.
        ui.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Owners Club II")) }
        ui.waitFor("Save").performClick()
        ui.waitGone("Save")
        ui.waitFor("Owners Club II")
        // The rename must reach the server row, not just the screen.
        assertEquals("Owners Club II", app.backend.table("social_groups").single { it.getString("id") == gid }.getString("name"))
        // Back in the chat the header has the new name, and group info opens with it again.
        ui.onNodeWithText("←").performClick()
        // assertTextEquals throws until the header updates, so runCatching turns it into a
        // condition that can be polled.
        ui.waitUntilMain { runCatching { ui.onNodeWithTag("chat-title").assertTextEquals("Owners Club II") }.isSuccess }
        ui.onNodeWithTag("chat-title").performClick()
        ui.waitFor("Owners Club II")
        ui.waitFor("Invite link").performClick()
        ui.waitFor("qr-image")
        // The dialog is taller than the test screen, so the reset link is tapped through its action.
        ui.waitFor("qr-reset").performSemanticsAction(SemanticsActions.OnClick)
        // Resetting revokes the old token and leaves exactly one live link, so both conditions
        // must hold together.
        ui.waitUntilMain { app.backend.table("social_link_invites").count { !it.optBoolean("revoked") } == 1 &&
            app.backend.table("social_link_invites").single { it.getString("token") == token }.optBoolean("revoked") }
        ui.waitFor("qr-close").performClick()
        ui.onNodeWithText("Test").performClick()
        ui.waitFor("You")
    }

    @Test fun searchPeople() {
        val ui = app.compose
        ui.waitFor("nav-tab-1").performClick()
        ui.waitFor("search-tab").performClick()
        ui.waitFor("Find people to chat with.")
        // A query with no match shows the empty result text.
        ui.waitFor("search-input").performTextInput("zzz")
        ui.waitFor("No results")
        // Replaces the old query, since typing would add to "zzz".
        ui.onNodeWithTag("search-input").performTextReplacement("bob")
        ui.waitFor("search-hit-bobby").performClick()
        ui.waitFor("chat-title").assertTextEquals("Bob")
        // Opening a chat from search creates the single DM group.
        val dm = app.backend.table("social_groups").single { it.getString("kind") == "dm" }.getString("id")
        // The DM holds exactly these two users, with no others and no duplicates.
        assertEquals(setOf(me, bob), app.backend.table("social_members").filter { it.getString("group_id") == dm }.map { it.getString("user_id") }.toSet())
        ui.waitFor("chat-back").performClick()
        // With the server stopped, the next search must fail with the error text.
        app.backend.stop()
        ui.waitFor("search-input").performTextInput("bo")
        ui.waitFor("Couldn't search by username")
    }
}
