/*
 * Reads a theme.json string, checks every field against fixed limits and whitelists, and turns it
 * into a ThemeManifest; tokens then expands that manifest into a complete ThemeTokens. parse
 * throws IllegalArgumentException on the first rule that fails, and parseSafe wraps the same
 * checks in a Result. The colors map holds only the tokens the JSON supplied, so tokens fills any
 * gap from ThemeTokens.DEFAULT. Asset names are checked only for their form during parsing, and
 * tokens checks whether the files exist and how big they are.
 */
package com.fenvitec.app

import androidx.compose.ui.graphics.Color
import java.io.File
import org.json.JSONObject

/** A theme.json manifest; [parse] validates it and rejects anything unknown. */
data class ThemeManifest(
    val schema: Int,
    val id: String,
    val nameEN: String,
    val nameAR: String,
    val minEngineVersion: Int,
    val radiusDp: Int,
    val fontKey: String,
    val titleFontKey: String,
    val launcherAlias: String,
    val colors: Map<String, Color>, // only the keys present in the manifest
    val doodle: String?,            // asset file name, if the skin ships one
    val icon: String?,              // icon asset file name, if the skin ships one
) {
    /** Resolve to a full ThemeTokens, falling back to the default for omitted keys; [assetDir] resolves asset names to real paths. */
    fun tokens(assetDir: File?): ThemeTokens {
        val d = ThemeTokens.DEFAULT
        // Asset paths resolve only when assetDir is given, the name is set, and the file is a
        // regular file of 1 to THEME_MAX_ENTRY_BYTES bytes; otherwise the path is null. The asset
        // name pattern allows no slash, so File(dir, it) always names a direct child of dir.
        return ThemeTokens(
            bg = colors["bg"] ?: d.bg,
            panel = colors["panel"] ?: d.panel,
            line = colors["line"] ?: d.line,
            muted = colors["muted"] ?: d.muted,
            accent = colors["accent"] ?: d.accent,
            text = colors["text"] ?: d.text,
            bubbleMe = colors["bubbleMe"] ?: d.bubbleMe,
            bubbleThem = colors["bubbleThem"] ?: d.bubbleThem,
            headerTint = colors["headerTint"] ?: d.headerTint,
            composer = colors["composer"] ?: d.composer,
            // Missing nav tokens inherit navSelected, then accent; otherwise keep the
            // built-in default for that exact tint role.
            navSelected = colors.accentOr("navSelected", d.navSelected),
            navDiscover = colors["navDiscover"] ?: colors.accentOr("navSelected", d.navDiscover),
            navChat = colors["navChat"] ?: colors.accentOr("navSelected", d.navChat),
            navAccount = colors["navAccount"] ?: colors.accentOr("navSelected", d.navAccount),
            radiusDp = radiusDp,
            fontKey = fontKey,
            titleFontKey = titleFontKey,
            id = id,
            nameEN = nameEN,
            nameAR = nameAR,
            launcherAlias = launcherAlias,
            doodlePath = assetDir?.let { dir -> doodle?.let { File(dir, it) }?.takeIf { it.isFile && it.length() in 1..THEME_MAX_ENTRY_BYTES }?.absolutePath },
            iconPath = assetDir?.let { dir -> icon?.let { File(dir, it) }?.takeIf { it.isFile && it.length() in 1..THEME_MAX_ENTRY_BYTES }?.absolutePath },
        )
    }

    companion object {
        private val ALLOWED_KEYS = setOf("schema", "id", "nameEN", "nameAR", "minEngineVersion",
            "colors", "radiusDp", "font", "titleFont", "launcherAlias", "assets")
        private val REQUIRED_COLORS = listOf("bg", "panel", "line", "muted", "accent", "text", "bubbleMe", "bubbleThem")
        private val OPTIONAL_COLORS = listOf("headerTint", "composer", "navSelected", "navDiscover", "navChat", "navAccount")
        // Allowed body fonts.
        private val FONTS = setOf("tajawal", "cairo")
        /**
         * For a manifest from parse, accent is always present, so the fallback is reached only for
         * a colors map without accent.
         */
        private fun Map<String, Color>.accentOr(key: String, fallback: Color): Color =
            this[key] ?: this["accent"] ?: fallback
        // Allowed title fonts.
        val TITLE_FONTS = setOf("cairo", "arefruqaa", "rakkas", "amiri", "atabay")

        /**
         * Non-throwing variant of [parse]: any failure comes back as a failed [Result].
         * Same strict acceptance as [parse]; only the failure shape differs.
         */
        fun parseSafe(json: String, engineVersion: Int = THEME_ENGINE_VERSION): Result<ThemeManifest> =
            runCatching { parse(json, engineVersion) }

        /** Strict parser: throws on any violation. */
        fun parse(json: String, engineVersion: Int = THEME_ENGINE_VERSION): ThemeManifest {
            // The limit is on UTF-8 bytes, not characters, and it is checked before JSONObject
            // parses anything.
            require(json.toByteArray(Charsets.UTF_8).size <= THEME_MAX_MANIFEST_BYTES) { "manifest too large" }
            val o = JSONObject(json)
            // Rejects any top-level key outside ALLOWED_KEYS; the message lists the unknown ones.
            require(o.keys().asSequence().toSet().let { ALLOWED_KEYS.containsAll(it) }) {
                "unknown manifest key: ${o.keys().asSequence().toSet() - ALLOWED_KEYS}"
            }
            // A missing schema becomes -1, so the next check rejects it.
            val schema = o.optInt("schema", -1)
            require(schema == 1) { "unsupported schema" }
            val id = o.optString("id", "")
            require(THEME_ID_RE.matches(id)) { "bad id" }
            // Length counts UTF-16 chars, so a name of 1 to 40 chars can pass regardless of
            // script.
            val nameEN = o.optString("nameEN", ""); require(nameEN.length in 1..40) { "bad name" }
            val nameAR = o.optString("nameAR", ""); require(nameAR.length in 1..40) { "bad name" }
            val minEngine = o.optInt("minEngineVersion", 1)
            require(minEngine <= engineVersion) { "theme needs engine $minEngine" }
            // An omitted radius takes the default, which must still pass the 0..40 range check.
            val radius = o.optInt("radiusDp", ThemeTokens.DEFAULT.radiusDp)
            require(radius in 0..40) { "bad radius" }
            val font = o.optString("font", "tajawal")
            require(font in FONTS) { "unknown font" }
            val titleFont = o.optString("titleFont", "cairo")
            require(titleFont in TITLE_FONTS) { "unknown title font" }
            val launcherAlias = o.optString("launcherAlias", "default")
            require(launcherAlias in LauncherIcons.ALIASES) { "unknown launcher alias" }

            // optJSONObject returns null when colors is absent or not an object, and both cases
            // fail here.
            val colorsObj = o.optJSONObject("colors") ?: throw IllegalArgumentException("colors missing")
            require(colorsObj.keys().asSequence().toSet().let { (REQUIRED_COLORS + OPTIONAL_COLORS).containsAll(it) }) { "unknown color token" }
            val colors = LinkedHashMap<String, Color>()
            // Walking the fixed key list keeps the map in a stable order: required tokens first,
            // then optional ones.
            for (k in REQUIRED_COLORS + OPTIONAL_COLORS) {
                // Absent required tokens throw here; absent optional tokens are simply left out of
                // the map.
                if (!colorsObj.has(k)) { require(k in OPTIONAL_COLORS) { "missing color $k" }; continue }
                val v = colorsObj.optString(k, "")
                require(THEME_HEX_RE.matches(v)) { "bad color $k" }
                // Adds a fully opaque alpha byte: "#1A2B3C" gives 0x1A2B3C, then 0xFF1A2B3C.
                colors[k] = Color((0xFF000000 or v.substring(1).toLong(16)))
            }

            val assets = o.optJSONObject("assets")
            var doodle: String? = null
            var icon: String? = null
            if (assets != null) {
                // Only doodle and icon are accepted inside assets, and an empty string counts as
                // absent.
                require(assets.keys().asSequence().toSet().let { setOf("doodle", "icon").containsAll(it) }) { "unknown asset key" }
                doodle = assets.optString("doodle", "").takeIf { it.isNotEmpty() }
                if (doodle != null) require(THEME_ASSET_RE.matches(doodle)) { "bad doodle name" }
                icon = assets.optString("icon", "").takeIf { it.isNotEmpty() }
                if (icon != null) require(THEME_ASSET_RE.matches(icon)) { "bad icon name" }
            }
            // schema here is always 1, because any other value was rejected above.
            return ThemeManifest(schema, id, nameEN, nameAR, minEngine, radius, font, titleFont, launcherAlias, colors, doodle, icon)
        }
    }
}
