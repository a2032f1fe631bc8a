/*
 * Unit tests, run under Robolectric with a fake backend rule, for the per-account outbox kept in
 * shared preferences, for paging chat messages whose timestamps tie, for time strings under an
 * Arabic device locale, and for picking text alignment from the first strong letter.
 */
package com.fenvitec.app

import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.Locale
import java.util.TimeZone

/** The rules the chat jobs rest on: the send queue, message paging and text direction. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @get:Rule val rule = BackendRule()

    /**
     * Each account's outbox lives in its own preferences file, named tayf_outbox_ plus the user
     * id, as a JSON array under "items".
     */
    @Test fun outboxQueuePerAccount() {
        val ctx = rule.context
        val first = PendingMsg("1", "g", "hi", "t", "sending", "r0")
        Outbox.upsert(ctx, "u1", first)
        Outbox.upsert(ctx, "u1", PendingMsg("2", "g", "yo", "t", "sending"))
        // The same id replaces the entry and moves it to the end.
        Outbox.upsert(ctx, "u1", first.copy(body = "hi!"))
        assertEquals(listOf("2" to "yo", "1" to "hi!"), Outbox.load(ctx, "u1").map { it.id to it.body })
        Outbox.setStatus(ctx, "u1", "2", "error")
        Outbox.remove(ctx, "u1", "1")
        assertEquals(listOf(PendingMsg("2", "g", "yo", "t", "error")), Outbox.load(ctx, "u1"))
        // Nothing was added for u2, so its queue is empty even though u1 has an entry.
        assertTrue(Outbox.load(ctx, "u2").isEmpty())
        // Stored rows that are not objects or lack an id or group are dropped; a missing status
        // reads as failed and a blank reply_to as none.
        ctx.getSharedPreferences("tayf_outbox_u3", 0).edit().putString("items",
            """[1, {"id":"x","gid":""}, {"id":"y","gid":"g","body":"b","reply_to":""}]""").commit()
        assertEquals(listOf(PendingMsg("y", "g", "b", "", "error", null)), Outbox.load(ctx, "u3"))
        // Stored text that is not JSON loads as an empty queue rather than failing.
        ctx.getSharedPreferences("tayf_outbox_u4", 0).edit().putString("items", "not json").commit()
        assertTrue(Outbox.load(ctx, "u4").isEmpty())
        Outbox.clearFor(ctx, "u1")
        assertTrue(Outbox.load(ctx, "u1").isEmpty())
    }

    @Test fun olderPageContinuesAfterTiedTimestamps() {
        val me = rule.signIn("a@example.com")
        runBlocking { Api.createGroup("Ties") }
        val gid = rule.backend.table("social_groups").single().getString("id")
        synchronized(rule.backend) {
            repeat(53) { i ->
                rule.backend.table("social_messages").add(JSONObject().put("id", "m%02d".format(i)).put("group_id", gid)
                    .put("sender_id", me).put("body", "b$i").put("created_at", "2026-01-01T10:00:00.000000+00:00"))
            }
        }
        // All 53 rows share one timestamp; the newest page holds fifty, m03 to m52, and the page
        // before its oldest entry must hold exactly the remaining three, so tied rows are neither
        // skipped nor repeated at the page boundary.
        val newest = runBlocking { Api.messages(gid) }
        assertEquals((3..52).map { "m%02d".format(it) }, newest.map { it.id })
        assertEquals(listOf("m00", "m01", "m02"), runBlocking { Api.messages(gid, newest.first()) }.map { it.id })
    }

    @Test fun timesUnderArabicDeviceLocale() {
        val locale = Locale.getDefault()
        val zone = TimeZone.getDefault()
        // The device locale becomes Arabic (Egypt) and the zone UTC; digits turn Arabic-Indic only
        // when the Arabic flag is true, and fmtTime keeps Latin digits, so the device locale alone
        // does not choose them. The finally block restores both defaults for later tests.
        try {
            Locale.setDefault(Locale("ar", "EG"))
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("٥/٣, ١٤:٠٧", CairoTime.stamp("2026-03-05T14:07:00Z", true))
            assertEquals("5/3, 14:07", CairoTime.stamp("2026-03-05T14:07:00Z", false))
            // The time is eleven hours before the given now, on the same day, and comes back as
            // the bare time without a date.
            assertEquals("٩:٠٥", CairoTime.relTime("2026-03-05T09:05:00Z", true, "y", Instant.parse("2026-03-05T20:00:00Z")))
            assertEquals("9:05", fmtTime("2026-03-05T09:05:00Z"))
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Digits, spaces, punctuation and guillemets are passed over until an Arabic or Latin letter
     * picks Right or Left; text with no such letter, like "12 :)", gets Start.
     */
    @Test fun textAlignFollowsFirstStrongLetter() {
        assertEquals(TextAlign.Right, contentTextAlign("مرحبا"))
        assertEquals(TextAlign.Left, contentTextAlign("hello"))
        assertEquals(TextAlign.Right, contentTextAlign("12 مرحبا hello"))
        assertEquals(TextAlign.Left, contentTextAlign("«hi» مرحبا"))
        assertEquals(TextAlign.Start, contentTextAlign("12 :)"))
    }
}
