/*
 * Renders an outing as a photo card in one of two layouts, chosen by whether Season.id is null.
 * Both layouts share the same data path: the cover from Covers.resFor, or a gradient seeded by
 * o.id; the date from fmtPill; and the spots and budget text from LocalStrings. The plain layout
 * stacks its parts in a Column. The season layout layers them in a fixed-height Box, where each
 * later child draws over the earlier ones. Per-season colours and shapes are picked by comparing
 * the season string, and any season without a case falls back to SeasonCard's look or to built-in
 * defaults.
 */
package com.fenvitec.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call; the
 * quoted 'at' is printed as literal text.
 */
private val pillEn = DateTimeFormatter.ofPattern("EEE, MMM d 'at' h:mm a", Locale.ENGLISH)
/**
 * The Arabic-Egypt locale supplies the day and month names for the Arabic pill.
 */
private val pillAr = DateTimeFormatter.ofPattern("EEE d MMM، h:mm a", Locale("ar", "EG"))

/** "Fri, May 29 at 6:00 PM" in Cairo local time; empty when [iso] can't be parsed. */
fun fmtPill(iso: String, ar: Boolean): String = try {
    // atZoneSameInstant keeps the instant and rewrites the wall-clock time into CairoTime.zone, so
    // an input carrying any offset is shown as local time in that zone.
    OffsetDateTime.parse(iso).atZoneSameInstant(CairoTime.zone).format(if (ar) pillAr else pillEn)
} catch (e: Exception) {
    // Coroutine cancellation is rethrown so it is not swallowed as a parse failure; any other
    // exception yields the empty string.
    if (e is CancellationException) throw e
    ""
}

/**
 * Photo card for an outing: cover image (or seeded gradient fallback), date pill, title and a
 * spots + budget row. When Season.id is set the card is re-skinned from the season's card look.
 * [content] lets the caller add its own items below the row.
 */
@Composable
fun OutingPhotoCard(o: Outing, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit = {}) {
    // The strings object supplies the ar flag that picks the date and currency format, plus the
    // spots and unspecified labels.
    val s = LocalStrings.current
    // A null result means there is no drawable cover, and both layouts then paint
    // Covers.gradient(o.id) instead.
    val res = Covers.resFor(o.cover, o.title, o.city)
    // Only null selects the plain layout, so a non-null id whose look is null still uses the
    // season layout with default colours.
    val season = Season.id
    val look = SeasonCard.look(season)

    // Plain layout: this branch ignores look completely.
    if (season == null) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(30.dp))
                .background(Brush.verticalGradient(listOf(Color(0x1FFFFFFF), Color(0x0AFFFFFF))))
                .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(30.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Children draw in order, so the cover goes down first and the date pill sits on top
            // of it.
            Box(
                Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(24.dp)).background(TayfColors.panel),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop fills the 210dp box and trims any overflow; the content description is
                // null.
                if (res != null) Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Box(Modifier.fillMaxSize().background(Covers.gradient(o.id)))
                // If fmtPill returned an empty string, the chip still draws as its padding and
                // background with no text.
                Text(
                    fmtPill(o.startsAt, s.ar),
                    modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
                        .clip(RoundedCornerShape(50)).background(Color(0x990B0C1A))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color(0xFFF5F5FA),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Long titles are cut at two lines.
            Text(
                o.title,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                style = MaterialTheme.typography.headlineSmall,
            )
            // RoundedCornerShape(50) is a percentage, which rounds the short ends fully into a
            // pill.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                    .background(Color(0x14FFFFFF)).border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(50))
                    .padding(horizontal = 22.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    s.spotsLabel(o.capacity),
                    color = Color(0xFFC9CADB),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The weighted spacer takes all free width, so spots sit at the start edge and
                // budget at the end; both sides mirror under right-to-left layout.
                Spacer(Modifier.weight(1f))
                // Budget figure only ("EGP 1000" / "1000 ج.م")
                Text(
                    o.budget?.let { val n = it.toInt(); if (s.ar) "$n ج.م" else "EGP $n" } ?: s.unspecified,
                    color = TayfColors.blue, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Caller items go last in the Column, below the row, inside the 10dp padding.
            content()
        }
    } else {
        // Season card: season shape and rings, optional wash over the photo, a bottom scrim,
        // a re-skinned date pill and the title with the spots/budget pill at the bottom.
        val seasonShape = look?.shape ?: RoundedCornerShape(30.dp)
        // With no look, the title is drawn in plain white.
        val titleColor = look?.title ?: Color.White
        // seasonRings comes before clip, so whatever it draws is not cut by seasonShape; the clip
        // affects only the modifiers after it.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(300.dp)
                .then(if (look != null) Modifier.seasonRings(look) else Modifier)
                .clip(seasonShape)
                .background(TayfColors.panel),
            contentAlignment = Alignment.TopStart,
        ) {
            // Layer order is cover, season art, optional wash, then scrim, so each layer tints the
            // ones beneath it.
            if (res != null) Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Box(Modifier.fillMaxSize().background(Covers.gradient(o.id)))
            // Season art is drawn for every season, whether or not look is null.
            SeasonCardArt(Modifier.fillMaxSize())
            // The wash is drawn only when look exists and has one.
            look?.wash?.let { Box(Modifier.fillMaxSize().background(it)) }
            // The first gradient needs a look with scrim false; a null look or scrim true gets the
            // second gradient, which stays transparent down to 45% of the height.
            if (look != null && !look.scrim) {
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.30f to Color.Transparent, 1f to Color(0xEBFFFFFF))))
            } else {
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color(0xCC000000))))
            }
            // Date pill: re-skinned per season (ramadan also gets a 1px border; halloween/ramadan uppercase)
            val pillShape = when (season) { "ramadan" -> RoundedCornerShape(3.dp); "xmas" -> RoundedCornerShape(6.dp); "halloween" -> RoundedCornerShape(3.dp); else -> RoundedCornerShape(50) }
            // Only the pill background changes per season; the pill text colour is set separately
            // just below.
            val pillBg = when (season) { "ramadan" -> Color(0xCC140A3C); "xmas" -> Color(0xFFD62F3A); "halloween" -> Color(0xFFFF7A1A); else -> Color(0x990B0C1A) }
            // Only halloween changes the pill text colour.
            val pillText = if (season == "halloween") Color(0xFF1A0820) else Color(0xFFF5F5FA)
            // The label is formatted once and then reused for both the plain and uppercase forms.
            val pillLabel = fmtPill(o.startsAt, s.ar)
            // Kotlin's uppercase() is locale-invariant, and Arabic text has no case, so it only
            // affects the English label.
            Text(
                if (season == "halloween" || season == "ramadan") pillLabel.uppercase() else pillLabel,
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp)
                    .clip(pillShape).background(pillBg)
                    .then(if (season == "ramadan") Modifier.border(1.dp, Color(0x99E3B24F), pillShape) else Modifier)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = pillText,
                fontWeight = if (season == "xmas" || season == "halloween") FontWeight.Bold else null,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Bottom-anchored title, spots/budget pill and caller content
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null fontFamily or fontStyle falls back to what headlineSmall specifies.
                Text(
                    o.title,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                    color = titleColor,
                    fontStyle = if (season == "xmas") FontStyle.Italic else null,
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (season == "ramadan" && !s.ar) null          // ramadan in English: device sans
                        else Season.titleFace(s.ar),
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineSmall.merge(
                        // glowing seasons: white text shadow
                        if (look?.glow == true) TextStyle(shadow = Shadow(Color.White, Offset.Zero, 28f)) else TextStyle.Default
                    ),
                )
                // An explicit season case wins outright; only unlisted seasons read look, and then
                // a default.
                val rowShape: Shape = when (season) {
                    "ramadan" -> RoundedCornerShape(4.dp)
                    "xmas" -> RoundedCornerShape(18.dp)
                    "halloween" -> RoundedCornerShape(14.dp)
                    else -> look?.pillShape ?: RoundedCornerShape(50)
                }
                // Same precedence as rowShape: named seasons use fixed colours, others use
                // look?.pillBg or the default.
                val rowBg = when (season) {
                    "ramadan" -> Color(0xB3140A3C)
                    "xmas" -> Color(0x99213A3A)
                    "halloween" -> Color(0xCC1A0820)
                    else -> look?.pillBg ?: Color(0xCC121325)
                }
                // This can be null for unlisted seasons, and a null border is simply not drawn.
                val rowBorder = when (season) {
                    "ramadan" -> Color(0x99E3B24F)
                    "xmas" -> Color(0x40FFFFFF)
                    "halloween" -> Color(0x80FF7A1A)
                    else -> look?.pillBorder
                }
                // The border is applied after the clip and uses the same shape, so its outline
                // matches the clipped edge.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(rowShape)
                        .background(rowBg)
                        .then(rowBorder?.let { Modifier.border(1.dp, it, rowShape) } ?: Modifier)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The else branch parses as look?.pillText ?: default, so only xmas and
                    // halloween bypass look.
                    Text(
                        s.spotsLabel(o.capacity),
                        color = if (season == "xmas" || season == "halloween") Color(0xFFE6E6F0) else look?.pillText ?: Color(0xFFA9AABC),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Pushes the budget to the end edge, as in the plain layout.
                    Spacer(Modifier.weight(1f))
                    // A null budget shows s.unspecified; otherwise the value is converted with
                    // toInt and placed with the currency for the current language.
                    Text(
                        o.budget?.let { val n = it.toInt(); if (s.ar) "$n ج.م" else "EGP $n" } ?: s.unspecified,
                        color = if (season == "xmas" || season == "halloween") Color.White else look?.pillText ?: Color(0xFFF5F5FA),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Caller content sits under the row, inside the bottom-anchored column.
                content()
            }
        }
    }
}
