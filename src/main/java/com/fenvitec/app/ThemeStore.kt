package com.fenvitec.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Stores the active theme id, version and launcher alias in SharedPreferences.
 * Theme files live under filesDir/themes/<id>-<version>/, so each version has
 * its own directory and [purgeExcept] can remove all the others.
 */
object ThemeStore {
    private const val PREFS = "tayf_theme"
    private const val KEY_ACTIVE = "active"
    private const val KEY_VERSION = "version"
    private const val KEY_ALIAS = "alias"

    /**
     * MODE_PRIVATE keeps these settings readable only by this app.
     */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Called on every lookup, so the themes directory is created again whenever it is missing.
     */
    fun root(ctx: Context): File = File(ctx.filesDir, "themes").apply { mkdirs() }

    /**
     * One directory per id and version; for example, id "ocean" and version 3 give "ocean-3".
     */
    fun dirFor(ctx: Context, id: String, version: Int): File =
        File(root(ctx), "$id-$version")

    fun activeId(ctx: Context): String =
        prefs(ctx).getString(KEY_ACTIVE, "default") ?: "default"

    fun activeVersion(ctx: Context): Int = prefs(ctx).getInt(KEY_VERSION, 0)

    /** The stored launcher alias, or null if none has been stored yet. */
    fun currentAlias(ctx: Context): String? = prefs(ctx).getString(KEY_ALIAS, null)

    fun setActive(ctx: Context, id: String, version: Int) {
        // Id and version go in one edit, so they are committed together. apply() writes to disk in
        // the background.
        prefs(ctx).edit().putString(KEY_ACTIVE, id).putInt(KEY_VERSION, version).apply()
    }

    fun setAlias(ctx: Context, alias: String) {
        prefs(ctx).edit().putString(KEY_ALIAS, alias).apply()
    }

    /**
     * The manifest for (id, version) read from its cached theme.json, or null if
     * the file is missing, larger than 16 KiB, fails to parse, or names another id.
     */
    fun cachedManifest(ctx: Context, id: String, version: Int): ThemeManifest? {
        // The default theme and versions of zero or less have no files on disk.
        if (id == "default" || version <= 0) return null
        val json = File(dirFor(ctx, id, version), "theme.json")
        // Checks the size before reading, so an oversized file is never loaded into memory.
        if (!json.isFile || json.length() > THEME_MAX_MANIFEST_BYTES) return null
        return ThemeManifest.parseSafe(json.readText()).getOrNull()
            ?.takeIf { it.id == id }
    }

    /** Remove all theme files and reset the active theme to the default. */
    fun purgeAll(ctx: Context) {
        root(ctx).listFiles()?.forEach { it.deleteRecursively() }
        // The stored alias is left unchanged here.
        prefs(ctx).edit().putString(KEY_ACTIVE, "default").putInt(KEY_VERSION, 0).apply()
    }

    /** Remove every theme folder except the one for (keepId, keepVersion). */
    fun purgeExcept(ctx: Context, keepId: String, keepVersion: Int) {
        val keepName = dirFor(ctx, keepId, keepVersion).name
        // Matches on the directory name only, so loose files under the root are deleted too.
        root(ctx).listFiles()?.forEach { if (it.name != keepName) it.deleteRecursively() }
    }
}
