/*
 * Exercises the Discover tab through the running activity on a tall screen, signed in as a member
 * whose profile, avatar and eligibility rows are complete, while a second user organizes outings.
 * The rule's setup block seeds outings, participants and invitations by test method name, and
 * records each outing's row id by title so that cards can be found through their id tag. Tests
 * check list order, expanding cards, card actions, the propose dialog's checks, the invitations
 * sheet, dragging the bottom nav, and the Ramadan filters and ads banner. Season and suggestion
 * sources are process-wide, so the @After hook resets them.
 */
package com.fenvitec.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.google.android.gms.ads.AdView
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.HOURS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.Backend
import stub.backend.insert

/** Discover through MainActivity against the backend stand-in, signed in as [me]; [org] organizes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DiscoverTest {
    /**
     * The expected texts are taken from Strings, so the assertions follow the app's own wording.
     */
    private val en = Strings(false)
    private lateinit var me: String
    private lateinit var org: String
    /**
     * Filled by outing() and read by card(); a repeated title would overwrite the earlier id.
     */
    private val ids = HashMap<String, String>()

    @get:Rule(order = 0) val test = TestName()
    /**
     * Ads consent is given only in the test that expects the ad banner.
     */
    @get:Rule(order = 1) val app = AppRule { ctx ->
        Consent.accept(ctx, test.methodName == "ramadanChipsMaghribAndAdsConsent")
        org = backend.addUser("org@example.com", "secret123")
        me = member()
        when (test.methodName) {
            "listSortedExpandsOneAndReloadsAfterError" -> {
                outing("Desert camp", org, 70)
                outing("Nile felucca", org, 30)
                // A global hook; reset() restores an empty source after each test.
                Suggestions.source = { listOf(Suggestion("s1", "Felucca at sunset", "Zamalek", "Friday", "Bring water")) }
            }
            "ramadanChipsMaghribAndAdsConsent" -> {
                // The flags file turns the Ramadan season on, which the Ramadan test needs for its
                // chips and Maghrib pill.
                backend.flagsFile = File.createTempFile("flags", ".json")
                    .apply { writeText("""{"schema":1,"seasons":{"ramadan":true}}"""); deleteOnExit() }
                outing("Iftar at Khan", org, 30)
                // 30 and 100 hours from now are 70 hours apart, so the two outings fall on
                // different Cairo days and a day chip can separate them.
                outing("Suhoor walk", org, 100)
            }
            "cardActionsLeaveJoinInviteCancel" -> {
                // This user is already a participant in Felucca and organizes Book swap, which
                // gives both the leave action and the organizer actions.
                joined(outing("Felucca", org, 30))
                outing("Book swap", me, 40)
            }
            "invitationsSheetAnswersAndWithdraws" -> {
                // A group invitation sits beside the outing ones, so the sheet lists both kinds.
                val g = backend.insert("social_groups", JSONObject().put("name", "Book club").put("owner_id", org)
                    .put("send_locked", false).put("kind", "group")).getString("id")
                backend.insert("social_members", JSONObject().put("group_id", g).put("user_id", org))
                backend.insert("social_invitations", JSONObject().put("group_id", g).put("recipient_id", me).put("status", "pending"))
                // Felucca is an invite from the organizer; Desert trip is this user's own request.
                invite(outing("Felucca", org, 30), org)
                invite(outing("Desert trip", org, 60), me)
                // On my own outing, a participant (org) invited someone else.
                backend.insert("outing_invitations", JSONObject().put("outing_id", outing("Picnic", me, 90))
                    .put("user_id", backend.addUser("yara@example.com", "secret123")).put("initiator", org).put("status", "pending"))
            }
            "myOutingsShowsJoinedAndOrganized" -> outing("Museum day", org, 30)
        }
    }

    /**
     * Season and Suggestions outlive the test instance, so leaving them set would leak into later
     * tests.
     */
    @After fun reset() {
        Season.set(null)
        Suggestions.source = { emptyList() }
    }

    /** Signs in with a profile, an avatar and the age check done, so the app opens on Discover. */
    private fun BackendRule.member(): String {
        val id = signIn("me@example.com")
        backend.insert("account_profiles", JSONObject().put("id", id).put("display_name", "Mona").put("gender", "female"))
        // Any bytes will do for the avatar, which only has to exist for the profile to count as
        // complete.
        backend.avatars["$id/avatar.jpg"] = byteArrayOf(1, 2, 3)
        backend.insert("account_eligibility", JSONObject().put("user_id", id).put("terms_version", "pilot-draft-1").put("suspended", false))
        return id
    }

    /**
     * starts_at is now plus the given hours in the backend's stamp format; the status defaults to
     * approved so the outing shows up on Discover.
     */
    private fun BackendRule.outing(title: String, organizer: String, hours: Long, status: String = "approved"): String =
        backend.insert("outing_proposals", JSONObject().put("organizer_id", organizer).put("title", title)
            .put("section", "mixed").put("budget_egp", 200).put("starts_at", Backend.STAMP.format(Instant.now().plus(hours, HOURS)))
            .put("capacity", 8).put("status", status).put("city", "Cairo")).getString("id").also { ids[title] = it }

    private fun BackendRule.joined(outing: String) =
        backend.insert("outing_participants", JSONObject().put("outing_id", outing).put("user_id", me))

    private fun BackendRule.invite(outing: String, initiator: String) = backend.insert("outing_invitations",
        JSONObject().put("outing_id", outing).put("user_id", me).put("initiator", initiator).put("status", "pending"))

    /**
     * Copies the rows under the backend lock, so assertions iterate a snapshot instead of the live
     * table.
     */
    private fun rows(table: String) = synchronized(app.backend) { app.backend.table(table).toList() }

    /**
     * Card tags use the row id, which is why every outing is created through outing().
     */
    private fun card(title: String) = app.compose.onNodeWithTag("outing-card-" + ids.getValue(title))

    @Test fun listSortedExpandsOneAndReloadsAfterError() {
        val ui = app.compose
        ui.waitFor("Desert camp")
        ui.waitFor("Felucca at sunset")
        val t = ui.texts()
        // Nile felucca starts in 30 hours and Desert camp in 70, so the list is ordered by start
        // time.
        assertTrue(t.toString(), t.indexOf("Nile felucca") < t.indexOf("Desert camp"))
        card("Desert camp").performClick()
        ui.waitFor(en.eachPays)
        card("Nile felucca").performClick()
        ui.waitFor("outing-join")
        // Opening a second card collapses the first, so only one details block is shown.
        assertEquals(1, ui.onAllNodesWithText(en.eachPays).fetchSemanticsNodes().size)
        // Tapping the open card again collapses it.
        card("Nile felucca").performClick()
        ui.waitGone(en.eachPays)
        // Server gone: coming back to the tab shows the error; Retry loads again once it is back.
        val port = app.url.substringAfterLast(':').toInt()
        app.backend.stop()
        // Leaving the tab and coming back makes Discover load again, which now fails.
        ui.waitFor("nav-tab-1").performClick()
        ui.waitFor("nav-tab-0").performClick()
        ui.waitFor("discover-retry")
        assertFalse(ui.texts().contains("Desert camp"))
        app.backend.start(port)
        ui.onNodeWithTag("discover-retry").performClick()
        ui.waitFor("Desert camp")
        // After Retry succeeds, the no-connection message is gone.
        ui.waitGone(en.noConnection)
    }

    @Test fun cardActionsLeaveJoinInviteCancel() {
        val ui = app.compose
        ui.waitFor("Felucca")
        card("Felucca").performClick()
        ui.waitFor(en.joinedNote)
        ui.onNodeWithTag("outing-leave").performClick()
        ui.waitFor("outing-leave-confirm").performClick()
        ui.waitFor(en.leaveSaved)
        // Leaving deletes the participant row.
        assertTrue(rows("outing_participants").isEmpty())
        ui.waitFor("outing-join").performClick()
        ui.waitFor(en.joinSaved)
        // Joining again creates an invitation initiated by this user, not a participant row.
        assertEquals(me, rows("outing_invitations").single().getString("initiator"))

        card("Book swap").performClick()
        // An account id that does not exist makes the invite fail.
        ui.waitFor("outing-invite-field").performTextInput("no-such-account")
        ui.onNodeWithTag("outing-invite-send").performClick()
        ui.waitFor(en.actionFailed)
        ui.onNodeWithTag("outing-invite-field").performTextInput(org)
        ui.onNodeWithTag("outing-invite-send").performClick()
        ui.waitFor(en.inviteSaved)
        // The invite is stored for the organizer, initiated by this user.
        assertTrue(rows("outing_invitations").any { it.getString("user_id") == org && it.getString("initiator") == me })
        ui.onNodeWithTag("outing-cancel").performClick()
        ui.waitFor("outing-cancel-confirm").performClick()
        ui.waitFor(en.cancelSaved)
        ui.waitFor(en.statusCancelled)
        // Cancelling updates the proposal's status on the server.
        assertEquals("cancelled", rows("outing_proposals").first { it.getString("title") == "Book swap" }.getString("status"))
    }

    /**
     * A small screen, so the form has to be scrolled.
     */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun proposeOutingAppearsPending() {
        val ui = app.compose
        ui.waitFor("discover-new-outing").performClick()
        ui.waitFor("propose-title").performTextInput("Sunset walk")
        ui.onNodeWithTag("propose-section-1").performScrollTo().performClick()
        ui.onNodeWithTag("propose-day-1").performScrollTo().performClick()
        ui.onNodeWithTag("propose-hour").performTextInput("18")
        ui.onNodeWithTag("propose-people").performTextInput("6")
        ui.onNodeWithTag("propose-budget").performTextInput("150")
        ui.onNode(hasText(en.propose) and hasClickAction()).performScrollTo().performClick()
        // The card is expected to show section 1's label together with the pending status.
        ui.waitFor(en.sectionGirls + " · " + en.pending)
        ui.waitFor("Sunset walk")
        val row = rows("outing_proposals").single()
        // Day chip 1 at 18:00 Cairo time; the instants are compared so that offset formatting in
        // the stored string does not matter.
        val start = CairoTime.buildStart(CairoTime.dayChips()[1], 18)!!.toInstant()
        assertEquals(start, java.time.OffsetDateTime.parse(row.getString("starts_at")).toInstant())
        assertEquals(6, row.getInt("capacity"))
        // The budget is stored as a number, not as the typed text.
        assertEquals(150.0, row.getDouble("budget_egp"), 0.0)
    }

    // Text fields in a dialog window never settle under Robolectric on the tall screen; the default size is fine.
    /** Each bad field alone keeps the dialog open with "!" and sends nothing; a server refusal shows its message. */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun proposeValidation() {
        val ui = app.compose
        ui.waitFor("discover-new-outing").performClick()
        val send = ui.onNode(hasText(en.propose) and hasClickAction())
        // Clears the field first, because performTextInput adds to what is already there.
        fun set(tag: String, v: String) = ui.waitFor(tag).run { performTextClearance(); performTextInput(v) }
        // A local rejection leaves the button enabled, shows the error mark and writes no row.
        fun rejected() {
            send.performScrollTo().performClick()
            send.assertIsEnabled()
            ui.waitFor("propose-error")
            assertTrue(rows("outing_proposals").isEmpty())
        }
        set("propose-title", "Walk"); set("propose-people", "6")
        set("propose-hour", "24"); rejected()
        set("propose-hour", "0"); rejected()
        // Restores a valid day and hour so the following cases each break only people, budget or
        // title.
        ui.onNodeWithTag("propose-day-1").performScrollTo().performClick(); set("propose-hour", "18")
        set("propose-people", "1"); rejected()
        set("propose-people", "6"); set("propose-budget", "-5"); rejected()
        set("propose-budget", "x"); rejected()
        set("propose-budget", ""); set("propose-title", " "); rejected()
        set("propose-title", "w".repeat(81))
        // 81 characters is one over the limit in the server message; local checks let it through
        // and the server's refusal is shown.
        send.performScrollTo().performClick()
        ui.waitFor("title must be 1-80 characters")
        send.assertIsEnabled()
    }

    @Test fun myOutingsShowsJoinedAndOrganized() {
        val ui = app.compose
        ui.waitFor("Museum day")
        ui.onNodeWithTag("discover-view-mine").performClick()
        // The only outing is the other user's, and this user has not joined it, so My outings is
        // empty.
        ui.waitFor(en.myOutingsEmpty)
        assertFalse(ui.texts().contains("Museum day"))
        // Rows are added directly to the backend, then the activity is recreated so Discover loads
        // them.
        app.apply { joined(outing("Felucca", org, 40)); outing("Board games", me, 50, "pending") }
        ui.activityRule.scenario.recreate()
        ui.waitFor("Museum day")
        ui.onNodeWithTag("discover-view-mine").performClick()
        ui.waitFor("Felucca")
        ui.waitFor("Board games")
        val t = ui.texts()
        // My outings lists joined and organized outings, including pending ones, and nothing else.
        assertFalse(t.toString(), t.contains("Museum day") || t.contains(en.myOutingsEmpty))
    }

    @Test fun invitationsSheetAnswersAndWithdraws() {
        val ui = app.compose
        ui.waitFor("discover-invites").performClick()
        ui.waitFor("Book club")
        ui.waitFor("Desert trip")
        // Accepting a group invitation adds this user to social_members.
        ui.onNodeWithTag("group-invite-accept").performClick()
        ui.waitGone("Book club")
        assertTrue(rows("social_members").any { it.getString("user_id") == me })
        // The first decline button is on Felucca, the organizer's invite to this user.
        ui.onNodeWithTag("outing-invite-decline").performClick()
        ui.waitUntilMain { rows("outing_invitations").any { it.getString("status") == "declined" } }
        // My own request and, as organizer, the invite between two others can only be cancelled.
        ui.waitFor("Picnic")
        // Two invites can only be withdrawn: Desert trip and Picnic. Each pass taps the first
        // button and waits for the count to drop to 1, then 0.
        for (left in 1 downTo 0) {
            ui.onAllNodesWithTag("outing-invite-withdraw")[0].performClick()
            ui.waitUntilMain { ui.onAllNodesWithTag("outing-invite-withdraw").fetchSemanticsNodes().size == left }
        }
        ui.waitFor(en.noInvites)
        // Rows in insertion order: Felucca declined, then Desert trip and Picnic cancelled.
        assertEquals(listOf("declined", "cancelled", "cancelled"), rows("outing_invitations").map { it.getString("status") })
    }

    /** Dragging the navigation's pill a tab either way lands on the neighbour; a short drag snaps back. */
    @Test fun bottomNavDragLandsOnNearestTab() {
        val ui = app.compose
        ui.waitFor("discover-new-outing")
        // One tab's width, measured between the left edges of two neighbouring tabs.
        val step = ui.onNodeWithTag("nav-tab-1").fetchSemanticsNode().boundsInRoot.left -
            ui.onNodeWithTag("nav-tab-0").fetchSemanticsNode().boundsInRoot.left
        fun drag(from: Int, by: Float) = ui.onNodeWithTag("nav-tab-$from").performTouchInput { swipe(center, center + Offset(by, 0f)) }
        // A third of a tab is too short, so Discover stays selected.
        drag(0, step / 3)
        ui.waitForIdle()
        ui.onNodeWithTag("discover-new-outing").assertExists()
        ui.onNodeWithTag("nav-tab-3").performClick()
        ui.waitFor("account-lang")
        // A full step left from tab 3 lands on tab 2, the feed.
        drag(3, -step)
        ui.waitFor("feed-like-p1")
        // A full step right from tab 2 lands back on tab 3.
        drag(2, step)
        ui.waitFor("account-lang")
    }

    /** Ramadan: the Maghrib countdown and day chips filter the list; the ad banner follows the ads consent. */
    @Test fun ramadanChipsMaghribAndAdsConsent() {
        val ui = app.compose
        ui.waitFor("Suhoor walk")
        ui.waitFor("maghrib-pill")
        // Counts AdView instances anywhere in the view tree by walking every ViewGroup.
        fun adViews(v: View): Int = (if (v is AdView) 1 else 0) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { adViews(g.getChildAt(it)) } } ?: 0)
        // With ads consent given, exactly one banner is shown.
        ui.waitUntilMain { adViews(ui.activity.window.decorView) == 1 }
        val day = CairoTime.dayOf(rows("outing_proposals").first { it.getString("title") == "Iftar at Khan" }.getString("starts_at"))
        // Chip n+1 filters to dayChips()[n]; chip 0 shows all days again.
        ui.onNodeWithTag("ramadan-chip-" + (CairoTime.dayChips().indexOf(day) + 1)).performClick()
        ui.waitGone("Suhoor walk")
        ui.waitFor("Iftar at Khan")
        ui.onNodeWithTag("ramadan-chip-0").performClick()
        ui.waitFor("Suhoor walk")
        // Turning ads consent off on the UI thread removes the banner.
        ui.runOnUiThread { Consent.setAds(ui.activity, false) }
        ui.waitUntilMain { adViews(ui.activity.window.decorView) == 0 }
    }
}
