/*
 * Maps a route to a bundled drawable id. An exact cover key is tried first. Otherwise the
 * lowercased title and city are scanned against ordered keyword lists, whose keys index back into
 * the same drawable map. When neither path finds art the result is null, and gradient separately
 * derives a brush from a seed string's hash, so the same seed always yields the same colors.
 */
package com.fenvitec.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Route cover art, by cover key with a keyword fallback over the route's own title/city.
object Covers {
    private val res = mapOf(
        "nile" to R.drawable.cover_nile,
        "pyramids" to R.drawable.cover_pyramids,
        "desert" to R.drawable.cover_desert,
        "dahab" to R.drawable.cover_dahab,
        "siwa" to R.drawable.cover_siwa,
        "alex" to R.drawable.cover_alex,
        "cairo-old" to R.drawable.cover_cairo_old,
        "football" to R.drawable.cover_football,
        "cafe" to R.drawable.cover_cafe,
        "hiking" to R.drawable.cover_hiking,
        "culture" to R.drawable.cover_culture,
        "camping" to R.drawable.cover_camping,
    )

    // The first entry with a matching term wins, so order matters.
    private val keywords: List<Pair<String, List<String>>> = listOf(
        "nile" to listOf("نيل", "nile", "felucca", "فلوكة"),
        "pyramids" to listOf("هرم", "pyramid", "giza", "الجيزة"),
        "desert" to listOf("صحرا", "desert", "safari", "سفاري"),
        "dahab" to listOf("دهب", "dahab", "diving", "غوص"),
        "siwa" to listOf("سيوة", "siwa"),
        "alex" to listOf("اسكندرية", "إسكندرية", "alex"),
        "cairo-old" to listOf("القاهرة القديمة", "old cairo", "islamic", "khan", "خان", "الحسين", "المعز"),
        "football" to listOf("كورة", "football", "soccer", "match", "مباراة"),
        "cafe" to listOf("قهوة", "كافيه", "cafe", "coffee"),
        "hiking" to listOf("هايكنج", "hike", "hiking", "جبل", "mountain"),
        "culture" to listOf("متحف", "museum", "culture", "ثقافة"),
        "camping" to listOf("camp", "تخييم", "مخيم"),
    )

    // Bundled art for this route, or null when nothing matches.
    fun resFor(cover: String, title: String, city: String): Int? {
        // An exact key match skips keyword matching entirely, even when the title or city would
        // point to a different cover.
        res[cover]?.let { return it }
        // Only the haystack is lowercased, which works because every Latin term is already
        // lowercase; the space keeps the title's last word and the city's first word from merging
        // into one false match.
        val hay = "$title $city".lowercase()
        // Matching is plain substring, so "camp" also hits "camping" or "campus".
        return keywords.firstOrNull { (_, terms) -> terms.any { hay.contains(it) } }?.let { res[it.first] }
    }

    // Deterministic two-stop gradient per seed.
    fun gradient(seed: String): Brush {
        // Masking the sign bit keeps the remainder non-negative, so the hue lands in 0..359; for
        // example a hash of -1 masks to 2147483647, and 2147483647 % 360 = 127.
        val h = ((seed.hashCode() and 0x7FFFFFFF) % 360).toFloat()
        val c1 = Color(android.graphics.Color.HSVToColor(floatArrayOf(h, 0.45f, 0.45f)))
        // The second stop shifts the hue by 40 degrees, wrapping past 360, with higher saturation
        // and lower value for a darker end; for example h=350 gives 30.
        val c2 = Color(android.graphics.Color.HSVToColor(floatArrayOf((h + 40f) % 360f, 0.55f, 0.25f)))
        return Brush.linearGradient(listOf(c1, c2))
    }
}
