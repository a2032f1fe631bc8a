/*
 * Builds the app's Material theme from the current TayfColors tokens: it picks the body font by
 * the token font key, maps token colours onto a dark colour scheme, defines four text styles and
 * rounds the medium and large shapes by the token radius. Inside MaterialTheme it provides the
 * language strings, the layout direction and one shared Coil image loader to the content.
 */
package com.fenvitec.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Tajawal = FontFamily(Font(R.font.tajawal_regular, FontWeight.Normal), Font(R.font.tajawal_medium, FontWeight.Medium), Font(R.font.tajawal_bold, FontWeight.Bold))
// Body font when the theme's font key is "cairo"; Tajawal otherwise.
val Cairo = FontFamily(Font(R.font.cairo_400, FontWeight.Normal), Font(R.font.cairo_600, FontWeight.SemiBold), Font(R.font.cairo_800, FontWeight.ExtraBold))

/**
 * Outside TayfTheme this default applies, so reads with no provider get Strings(ar = true).
 */
val LocalStrings = compositionLocalOf { Strings(ar = true) }
// Shared Coil loader with SVG support; it must be provided by TayfTheme.
val LocalDoodleLoader = compositionLocalOf<coil.ImageLoader> { error("no image loader") }

@Composable
fun TayfTheme(ar: Boolean, content: @Composable () -> Unit) {
    // Tokens are read during composition, so the scheme, fonts and shapes match whatever tokens
    // hold when TayfTheme composes.
    val t = TayfColors.tokens
    // Body text follows the theme's font key; titles use the theme's title font.
    val base = if (t.fontKey == "cairo") Cairo else Tajawal
    // Example: radiusDp 10 gives medium corners of 10.dp and large corners of 16.dp.
    val r = t.radiusDp.dp
    val scheme = darkColorScheme(
        primary = t.accent, background = t.bg, onBackground = t.text,
        surface = t.panel, onSurface = t.text,
    )
    // Text styles not set here keep the Material defaults.
    val typography = Typography(
        titleLarge = TextStyle(fontFamily = ThemeFonts.title(t.titleFontKey), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = t.text),
        bodyLarge = TextStyle(fontFamily = base, fontSize = 16.sp, fontWeight = FontWeight.Normal, color = t.text),
        bodyMedium = TextStyle(fontFamily = base, fontSize = 14.sp, fontWeight = FontWeight.Normal, color = t.text),
        labelSmall = TextStyle(fontFamily = base, fontSize = 11.sp, fontWeight = FontWeight.Normal, color = t.muted),
    )
    MaterialTheme(
        colorScheme = scheme, typography = typography,
        shapes = MaterialTheme.shapes.copy(
            medium = RoundedCornerShape(r),
            large = RoundedCornerShape(r + 6.dp),
        ),
    ) {
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // One loader with an SVG decoder, remembered and provided to the doodles.
        val loader = remember { coil.ImageLoader.Builder(ctx).components { add(coil.decode.SvgDecoder.Factory()) }.build() }
        // With ar true the content gets Arabic-mode strings and right-to-left layout; with false,
        // left-to-right.
        CompositionLocalProvider(
            LocalStrings provides Strings(ar),
            LocalLayoutDirection provides if (ar) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalDoodleLoader provides loader,
        ) { content() }
    }
}
