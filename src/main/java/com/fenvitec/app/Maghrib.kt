package com.fenvitec.app

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Maghrib (sunset) time — the daily fasting timer. Pure maths, no network. */
object Maghrib {
    // Position is fixed; only 90.833° (standard refraction-adjusted sunset) is used.
    private const val LAT = 30.0444   // Cairo
    private const val LON = 31.2357
    private val rad = Math.PI / 180.0

    /** Sunset instant (Unix-ms) for the UTC day containing [dayUtcMs]. */
    fun utc(dayUtcMs: Long): Long {
        val z = Instant.ofEpochMilli(dayUtcMs).atZone(ZoneOffset.UTC)
        val dayStart = z.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // g is the fractional year in radians, 0 on 1 January.
        val g = 2.0 * PI / 365.0 * (z.dayOfYear - 1)
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g)
                - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val dec = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) +
                0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        // The result is in degrees. dec is already in radians, so only LAT is converted.
        val hourAngle = acos(
            cos(90.833 * rad) / (cos(LAT * rad) * cos(dec)) - tan(LAT * rad) * tan(dec)) / rad
        // This gives minutes after UTC midnight at 4 minutes per degree of longitude, converted to
        // ms and added to the day start.
        return dayStart + ((720 - 4 * (LON - hourAngle) - eqTime + 1) * 60_000).toLong()
    }

    /** Next sunset after [now] — rolling to tomorrow once today's has fired. */
    fun next(now: Long): Long {
        val today = utc(now)
        // A sunset at exactly now counts as already fired. 86_400_000 ms is one day, so the next
        // UTC day's sunset is used.
        return if (today > now) today else utc(now + 86_400_000L)
    }
}
