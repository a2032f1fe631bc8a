package com.fenvitec.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException

// Day chips, day lookups and start times use Cairo time; relative labels and
// message stamps use the device's zone.
object CairoTime {
    /**
     * A fixed zone, so day chips and buildStart do not depend on the device's timezone.
     */
    val zone: ZoneId = ZoneId.of("Africa/Cairo")
    private fun deviceZone(): ZoneId = ZoneId.systemDefault()

    /** The 7 day-chip dates starting today in Cairo. */
    fun dayChips(now: Instant = Instant.now()): List<LocalDate> {
        val today = now.atZone(zone).toLocalDate()
        // The range is inclusive, giving seven dates from today through today plus 6.
        return (0L..6L).map { today.plusDays(it) }
    }

    /**
     * This throws on unparseable input and has no "" fallback, unlike relTime.
     */
    fun dayOf(iso: String): LocalDate = Instant.parse(iso).atZone(zone).toLocalDate()

    fun weekdayLabel(day: LocalDate, ar: Boolean): String =
        day.dayOfWeek.getDisplayName(TextStyle.FULL, if (ar) Locale("ar") else Locale.ENGLISH)

    /** Arabic-Indic digits. */
    private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

    /**
     * Each ASCII digit is mapped by its offset and other characters are kept, for example -12
     * becomes "-١٢".
     */
    fun arEgDigits(n: Int): String = n.toString().map { c ->
        if (c.isDigit()) ARABIC_DIGITS[c - '0'] else c
    }.joinToString("")

    /** Relative time on the device clock: today -> "H:mm" (24h, Arabic digits
     *  when ar), a day ago -> yesterday, otherwise the weekday name. An
     *  unparseable iso yields "". */
    fun relTime(iso: String, ar: Boolean, yesterday: String, now: Instant = Instant.now()): String {
        return try {
            val t = Instant.parse(iso).atZone(deviceZone())
            val today = now.atZone(deviceZone()).toLocalDate()
            val day = t.toLocalDate()
            when {
                day == today -> {
                    // The hour is unpadded and the minute padded, so 9:05 rather than 09:05. Locale.ROOT
                    // keeps the digits ASCII whatever the device locale, so the mapping below can index them.
                    val clock = "${t.hour}:${String.format(Locale.ROOT, "%02d", t.minute)}"
                    if (ar) clock.map { if (it.isDigit()) ARABIC_DIGITS[it - '0'] else it }.joinToString("") else clock
                }
                day == today.minusDays(1) -> yesterday
                else -> weekdayLabel(day, ar)
            }
        } catch (e: Exception) {
            // Rethrowing keeps the broad catch from swallowing coroutine cancellation.
            if (e is CancellationException) throw e
            ""
        }
    }

    /** Absolute message stamp "d/M, HH:mm" in the device's zone, with Arabic
     *  digits when ar. An unparseable iso yields "". */
    fun stamp(iso: String, ar: Boolean): String {
        return try {
            val c = Instant.parse(iso).atZone(deviceZone())
            // For example, 5 March at 14:07 gives "5/3, 14:07", in ASCII digits whatever the device locale.
            val core = "${c.dayOfMonth}/${c.monthValue}, ${String.format(Locale.ROOT, "%02d:%02d", c.hour, c.minute)}"
            if (ar) core.map { if (it.isDigit()) ARABIC_DIGITS[it - '0'] else it }.joinToString("") else core
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ""
        }
    }

    /** (date, hour) -> the Cairo start time, or null if the hour is out of
     *  range or the start is not after now. */
    fun buildStart(day: LocalDate, hour: Int, now: Instant = Instant.now()): ZonedDateTime? =
        if (hour !in 0..23) null
        else day.atTime(hour, 0).atZone(zone).takeIf { it.toInstant().isAfter(now) }
}
