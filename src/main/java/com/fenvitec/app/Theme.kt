package com.fenvitec.app

/**
 * Highest theme engine version this app supports. Themes whose manifest declares a newer
 * minEngineVersion are refused by [ThemeManifest.parse].
 */
const val THEME_ENGINE_VERSION = 2

/** Hard size and count limits for theme packages. */
const val THEME_MAX_ZIP_BYTES = 4L * 1024 * 1024
/**
 * One entry may use up to 3 MiB of the 4 MiB package. Asset files resolved in ThemeManifest.tokens
 * use the same cap.
 */
const val THEME_MAX_ENTRY_BYTES = 3L * 1024 * 1024
const val THEME_MAX_ENTRIES = 12
const val THEME_MAX_MANIFEST_BYTES = 16 * 1024
internal val THEME_ID_RE = Regex("^[a-z0-9_]{2,24}$")
/**
 * Six digits only, so no alpha. Parse makes every color opaque.
 */
internal val THEME_HEX_RE = Regex("^#[0-9a-fA-F]{6}$")
internal val THEME_ASSET_RE = Regex("^[A-Za-z0-9_-]{1,40}\\.(png|webp|jpg|jpeg|svg)$")
internal val THEME_SHA_RE = Regex("^[0-9a-f]{64}$")

/**
 * Checks that a package URL uses the same scheme ("http://" or "https://") as the pointer
 * URL it was obtained from. Pure function.
 */
fun packageUrlAllowed(pointerUrl: String, packageUrl: String): Boolean =
    packageUrl.startsWith(if (pointerUrl.startsWith("https://")) "https://" else "http://")
