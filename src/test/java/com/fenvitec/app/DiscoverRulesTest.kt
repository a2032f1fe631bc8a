/*
 * Tests the time, sunset and cover rules as plain JUnit, with no activity or backend. Cairo
 * calendar days and start times are checked across summer and winter offsets and across hour
 * bounds, Maghrib times are checked against fixed instants within three minutes, and cover
 * drawables are checked for the order in which key, title and city are used.
 */
package com.fenvitec.app

import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The time, sunset and cover rules Discover rests on. */
class DiscoverRulesTest {
    @Test fun cairoDaysAndStartTimes() {
        // 22:30 UTC on 28 May is already 01:30 on 29 May in Cairo (UTC+3 in summer).
        val now = Instant.parse("2025-05-28T22:30:00Z")
        // Chips cover seven days in a row, starting from the Cairo date rather than the UTC date.
        val days = CairoTime.dayChips(now)
        assertEquals((0L..6L).map { LocalDate.of(2025, 5, 29).plusDays(it) }, days)
        // 18:00 in summer is stamped +03:00.
        assertEquals("2025-05-29T18:00+03:00", CairoTime.buildStart(days[0], 18, now)!!.toOffsetDateTime().toString())
        // December gives +02:00, so the offset follows the given date, not the current time.
        assertEquals("2025-12-01T18:00+02:00", CairoTime.buildStart(LocalDate.of(2025, 12, 1), 18, now)!!.toOffsetDateTime().toString())
        assertNull(CairoTime.buildStart(days[0], 1, now))   // 01:00 today has passed
        // Hours outside 0..23 give null even on a future day.
        assertNull(CairoTime.buildStart(days[1], 24, now))
        assertNull(CairoTime.buildStart(days[1], -1, now))
        // 21:30 UTC plus three hours is 00:30, already 29 May in Cairo.
        assertEquals(LocalDate.of(2025, 5, 29), CairoTime.dayOf("2025-05-28T21:30:00+00:00"))
    }

    @Test fun maghribIsCairoSunsetAndRollsToTomorrowOnceFired() {
        // Allows three minutes either way around the expected sunset.
        fun near(expected: String, actual: Long) =
            assertTrue(Instant.ofEpochMilli(actual).toString(), abs(actual - Instant.parse(expected).toEpochMilli()) < 3 * 60_000)
        val june = Instant.parse("2025-06-21T10:00:00Z").toEpochMilli()
        near("2025-06-21T16:59:00Z", Maghrib.utc(june))     // 19:59 Cairo summer time
        // 14:59 UTC is 16:59 Cairo winter time (UTC+2).
        near("2025-12-21T14:59:00Z", Maghrib.utc(Instant.parse("2025-12-21T02:00:00Z").toEpochMilli()))
        val sunset = Maghrib.next(june)
        // Before today's sunset, next() returns today's time unchanged.
        assertEquals(Maghrib.utc(june), sunset)
        // At the sunset itself it has fired: the next one is tomorrow's.
        near("2025-06-22T17:00:00Z", Maghrib.next(sunset))
    }

    @Test fun coverKeyFirstThenFirstKeywordInTitleOrCity() {
        // An explicit cover key beats the "felucca" keyword in the title.
        assertEquals(R.drawable.cover_siwa, Covers.resFor("siwa", "Nile felucca", ""))
        // Title keywords match regardless of letter case.
        assertEquals(R.drawable.cover_nile, Covers.resFor("", "Sunset FELUCCA ride", ""))
        // When the title has no keyword, the city is used.
        assertEquals(R.drawable.cover_dahab, Covers.resFor("", "Weekend trip", "Dahab"))
        assertEquals(R.drawable.cover_nile, Covers.resFor("", "Football by the Nile", ""))
        // An unknown key falls through to keyword matching, including titles in Arabic script.
        assertEquals(R.drawable.cover_cafe, Covers.resFor("unknown", "قهوة الصبح", ""))
        // Null when nothing matches; "Cairo" as a city has no cover of its own.
        assertNull(Covers.resFor("", "Board games", "Cairo"))
    }
}
