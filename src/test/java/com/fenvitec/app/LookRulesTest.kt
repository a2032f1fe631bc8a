/*
 * Checks, without driving any screen, the rules that seasonal and remote theming, the update
 * prompt and crash logging rely on. The top-level helpers zipOf and themeJson build in-memory
 * theme packages and manifests, and LookTest reuses both. themeJson splices its extra text as raw
 * JSON just before the colors object, so a test can add an unknown or bad key. Each test feeds
 * crafted input to one parser or installer and asserts either the accepted value or the refusal.
 * Where the code under test needs files or preferences, it uses the Robolectric application
 * context.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip holding [entries] (name to bytes). */
fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
}.toByteArray()

/** A valid theme.json for [id]; [extra] is spliced into the top-level object. */
fun themeJson(id: String, bg: String = "#102030", extra: String = "") = """{"schema":1,"id":"$id","nameEN":"Ocean",
    "nameAR":"محيط","launcherAlias":"christmas"$extra,"colors":{"bg":"$bg","panel":"#203040","line":"#304050",
    "muted":"#405060","accent":"#506070","text":"#F0F0F0","bubbleMe":"#607080","bubbleThem":"#708090"}}"""

/** Rules the look jobs rest on: flags, theme manifests and packages, update prompt, crash redaction, SMIL. */
@RunWith(RobolectricTestRunner::class)
class LookRulesTest {
    /**
     * A getter, so each use fetches the application context of the current Robolectric run rather
     * than one captured at construction.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * ramadan is returned even though xmas is listed before it in the JSON. These inputs all give
     * null: schema 2 instead of 1, a document with only an unknown or disabled season, a document
     * padded with over 8200 extra characters, and text that is not JSON.
     */
    @Test fun flagsPickFirstEnabledSeasonInOrder() {
        assertEquals("ramadan", RemoteFlags.parseSeason("""{"schema":1,"seasons":{"xmas":true,"ramadan":true}}"""))
        assertNull(RemoteFlags.parseSeason("""{"schema":2,"seasons":{"xmas":true}}"""))
        assertNull(RemoteFlags.parseSeason("""{"schema":1,"seasons":{"easter":true,"xmas":false}}"""))
        assertNull(RemoteFlags.parseSeason("""{"schema":1,"seasons":{"xmas":true},"pad":"${"x".repeat(8200)}"}"""))
        assertNull(RemoteFlags.parseSeason("not json"))
    }

    /**
     * A hex string such as #102030 becomes the opaque Color 0xFF102030. navChat is absent from the
     * manifest and resolves to the accent value 0xFF506070.
     */
    @Test fun manifestParseIsStrict() {
        val m = ThemeManifest.parse(themeJson("ocean"))
        assertEquals(Color(0xFF102030), m.tokens(null).bg)
        // A missing nav colour follows the accent.
        assertEquals(Color(0xFF506070), m.tokens(null).navChat)
        // The JSON is passed as the assertion message, so a failure shows which input was wrongly
        // accepted. Each refused case breaks one rule: an unknown top-level key, an id with a
        // capital and punctuation, a five-digit colour, a minEngineVersion of 3, an unlisted
        // launcherAlias, or a missing required colour.
        fun refused(json: String) = assertTrue(json, ThemeManifest.parseSafe(json).isFailure)
        refused(themeJson("ocean", extra = ""","evil":1"""))
        refused(themeJson("Ocean!"))
        refused(themeJson("ocean", bg = "#12345"))
        refused(themeJson("ocean", extra = ""","minEngineVersion":3"""))
        refused(themeJson("ocean").replace("\"christmas\"", "\"nope\""))
        refused(themeJson("ocean").replace(",\"bubbleThem\":\"#708090\"", ""))
    }

    /**
     * Each bad zip must fail with exactly the message given and must leave no directory at dirFor
     * for ocean version 1.
     */
    @Test fun installRefusesBadPackagesAndKeepsNothing() {
        val good = themeJson("ocean").toByteArray()
        fun refused(zip: ByteArray, why: String) {
            val e = runCatching { ThemeEngine.install(ctx, zip, "ocean", 1) }.exceptionOrNull()
            assertEquals(why, e?.message)
            assertFalse(ThemeStore.dirFor(ctx, "ocean", 1).exists())
        }
        // An entry name climbing out with ../ is refused even though a valid theme.json is
        // present.
        refused(zipOf("theme.json" to good, "../x.png" to byteArrayOf(1)), "illegal entry name")
        // This zip has thirteen entries and no theme.json. The expected message shows that the
        // entry count is checked before the manifest is looked for.
        refused(zipOf(*Array(13) { "a$it.png" to byteArrayOf(1) }), "too many files")
        // The image entry is 3,145,729 bytes, which is 3 MiB plus one byte.
        refused(zipOf("theme.json" to good, "big.png" to ByteArray(3_145_729)), "entry too large")
        refused(zipOf("a.png" to byteArrayOf(1)), "no theme.json")
        // The manifest is valid, but its id differs from the id the caller asked to install.
        refused(zipOf("theme.json" to themeJson("other").toByteArray()), "manifest id mismatch")
        // A good package returns the parsed manifest, and its extra files are placed in the
        // versioned directory.
        val m = ThemeEngine.install(ctx, zipOf("theme.json" to good, "doodle.png" to byteArrayOf(1)), "ocean", 1)
        assertEquals("ocean", m.id)
        assertTrue(File(ThemeStore.dirFor(ctx, "ocean", 1), "doodle.png").isFile)
    }

    /**
     * upd builds the update block that the flags document carries. parse returns null for a plain
     * http URL, a host that only begins with the allowed one, a URL with user info before the
     * host, and a versionCode of 0.
     */
    @Test fun updateParseAndSnooze() {
        fun upd(code: Long, min: Long = 0, url: String = "https://app-updates.example/a.apk") = JSONObject()
            .put("update", JSONObject().put("versionCode", code).put("minVersionCode", min).put("apkUrl", url)).toString()
        assertNull(UpdateCheck.parse(upd(99, url = "http://app-updates.example/a.apk")))
        assertNull(UpdateCheck.parse(upd(99, url = "https://app-updates.example.evil.com/a.apk")))
        assertNull(UpdateCheck.parse(upd(99, url = "https://x@app-updates.example/a.apk")))
        assertNull(UpdateCheck.parse(upd(0)))
        val optional = UpdateCheck.parse(upd(99))!!
        val forced = UpdateCheck.parse(upd(99, min = 50))!!
        val now = System.currentTimeMillis()
        // versionCode 22 is not shown even before any snooze.
        assertFalse(UpdateCheck.shouldShow(ctx, UpdateCheck.parse(upd(22))!!, now))
        // After a snooze, the optional update stays hidden one second later and shows again a day
        // plus one second later. A forced update (minVersionCode 50) and a different code (100)
        // still show within the snooze window.
        UpdateCheck.snooze(ctx, optional)
        assertFalse(UpdateCheck.shouldShow(ctx, optional, now + 1000))
        assertTrue(UpdateCheck.shouldShow(ctx, optional, now + 24 * 3600_000L + 1000))
        assertTrue(UpdateCheck.shouldShow(ctx, forced, now + 1000))
        assertTrue(UpdateCheck.shouldShow(ctx, UpdateCheck.parse(upd(100))!!, now + 1000))
    }

    /**
     * The email, the Bearer token (its word lowercased), the JWT-shaped value and the UUID each
     * become a placeholder, and the newline becomes a space. A 400-character input comes back as
     * 300 characters.
     */
    @Test fun crashMessagesAreRedacted() {
        val r = CrashLog.redact("user a.b@mail.com sent Bearer abc.def with eyJhbGciOiJIUzI1NiJ9.x " +
            "for 123e4567-e89b-12d3-a456-426614174000\nline2")
        assertEquals("user <email> sent bearer <token> with <jwt> for <id> line2", r)
        assertEquals(300, CrashLog.redact("y".repeat(400)).length)
    }

    /**
     * The viewBox gives a width of 200 and a height of 100. The gradient id is collected from
     * defs. The animate element is attached to the circle, which is kids[1] of the root. values
     * splits on ';', "2s" becomes 2f, and calcMode discrete sets the discrete flag.
     */
    @Test fun smilParseReadsViewBoxDefsAndAnimations() {
        val doc = SmilArt.parse("""<svg viewBox="0 0 200 100"><defs><linearGradient id="g"/></defs>
            <circle r="5"><animate attributeName="r" values="5;9" dur="2s" calcMode="discrete"/></circle></svg>""")
        assertEquals(200f, doc.vbW); assertEquals(100f, doc.vbH)
        assertTrue("g" in doc.defs)
        val a = doc.root.kids[1].anims.single()
        assertEquals(listOf("5", "9"), a.values); assertEquals(2f, a.dur); assertTrue(a.discrete)
        // An svg without a viewBox falls back to a width of 150.
        assertEquals(150f, SmilArt.parse("<svg/>").vbW)
        // Every bundled seasonal part parses.
        Season.ids.forEach { id ->
            listOf("card", "bottom_dark", "bottom_light", "header_dark", "header_light", "character_dark", "character_light").forEach {
                // For every seasonal id, each raw resource named theme_<id>_<part> must load
                // without throwing.
                SmilArt.load(ctx, ctx.resources.getIdentifier("theme_${id}_$it", "raw", ctx.packageName))
            }
        }
    }
}
