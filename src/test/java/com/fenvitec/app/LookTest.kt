/*
 * Drives MainActivity through AppRule and its backend to check the For You feed and the look jobs
 * that run at start: season flags, remote theme packages, the update prompt and crash logging. The
 * AppRule setup block reads the test name from the order-0 TestName rule and seeds only what that
 * test needs. Depending on the test, it creates a signed-in home user, a flags file, a theme zip
 * with its pointer, or a capturing uncaught-exception handler. Files go into a per-instance temp
 * directory passed to AppRule as themeDir. The process-wide values these tests change are put back
 * in reset, so they do not carry into the next test.
 */
package com.fenvitec.app

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Signs in [email] with a finished profile, avatar and adult attestation, so the app opens at home. */
fun BackendRule.homeUser(email: String): String = signIn(email).also { id ->
    backend.table("account_profiles").add(JSONObject().put("id", id).put("display_name", "Test").put("gender", "female"))
    // The avatar is stored under the same <id>/avatar.jpg key that GateTest checks after a real
    // photo upload.
    backend.avatars["$id/avatar.jpg"] = byteArrayOf(1)
    // suspended is false here. GateTest's attestSuspended clears this table and adds a row with
    // suspended set to true instead.
    backend.table("account_eligibility").add(JSONObject().put("user_id", id).put("terms_version", "pilot-draft-1").put("suspended", false))
}

/** The For You feed and the look jobs (season, remote theme, update prompt, crash log) from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LookTest {
    /**
     * Order 0 means the method name is already known when AppRule's setup block runs.
     */
    @get:Rule(order = 0) val name = TestName()
    /**
     * Flags, theme zips and pointer.json for the test are written here.
     */
    private val themes: File = Files.createTempDirectory("themes").toFile()
    /**
     * Holds what the handler installed during setup receives, so the test can prove CrashLog
     * passes the exception on.
     */
    private var previousSaw: Throwable? = null
    /**
     * Captured when the test instance is built, before setup replaces it, so reset can restore it.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @get:Rule(order = 1) val app = AppRule(themeDir = themes) { ctx ->
        Consent.accept(ctx, false)
        // Writes the JSON and also sets backend.flagsFile to that file.
        fun flags(json: String) { backend.flagsFile = File(themes, "flags.json").apply { writeText(json) } }
        when (name.methodName) {
            "forYouFeed" -> homeUser("feed@example.com")
            "seasonFromFlags" -> flags("""{"schema":1,"seasons":{"ramadan":true}}""")
            "updatePrompt" -> flags("""{"schema":1,"seasons":{},"update":{"versionCode":99,"apkUrl":
                "https://app-updates.example/t.apk","notes":{"en":"Faster chats"}}}""")
            "remoteTheme" -> {
                // The zip holds only a manifest; its name ocean-1.zip matches the version 1
                // recorded in the pointer.
                val zip = zipOf("theme.json" to themeJson("ocean").toByteArray())
                File(themes, "ocean-1.zip").writeBytes(zip)
                // The pointer names the active theme and its version, the SHA-256 of these exact
                // zip bytes, and a public storage URL under the app's url.
                File(themes, "pointer.json").writeText("""{"schema":1,"active":"ocean","version":1,"sha256":
                    "${ThemeEngine.sha256(zip)}","url":"$url/storage/v1/object/public/tayf-themes/ocean-1.zip"}""")
            }
            "crashLogged" -> {
                // Uses reflection to set CrashLog's static installed field back to false before
                // the app starts.
                CrashLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
                // The handler set on this line records the exception in previousSaw.
                Thread.setDefaultUncaughtExceptionHandler { _, e -> previousSaw = e }
            }
        }
    }

    /**
     * Clears the season, turns polling back on, clears any pending update, and restores the
     * original uncaught-exception handler.
     */
    @After fun reset() {
        Season.set(null)
        TestFlags.pollingEnabled = true
        UpdateCheck.available = null
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    /**
     * Voting for o1 raises its count to 8, so the seeded count is 7. Moving the vote to o2 returns
     * o1 to 7 and gives o2 4. Liking shows ♥ 1, and saving shows the filled star.
     */
    @Test fun forYouFeed() {
        val ui = app.compose
        ui.waitFor("For You").performClick()
        ui.waitFor("feed-option-o1").performClick()
        ui.waitFor("feed-like-p1").performClick()
        ui.waitFor("feed-save-p1").performClick()
        ui.onNodeWithTag("feed-like-p1").assert(hasText("♥ 1"))
        ui.onNodeWithTag("feed-save-p1").assert(hasText("★"))
        ui.onNodeWithTag("feed-option-o1").assert(hasText("8"))
        // Moving the vote takes it back from the first option.
        ui.onNodeWithTag("feed-option-o2").performClick()
        ui.onNodeWithTag("feed-option-o1").assert(hasText("7"))
        ui.onNodeWithTag("feed-option-o2").assert(hasText("4"))
        // The Arabic reply header and the poll text must render as stored.
        ui.waitFor("Replying to عمر")
        ui.waitFor("تحبوا الخروجة الجاية تبقى ايه؟")
    }

    @Test fun seasonFromFlags() {
        val ui = app.compose
        // Polling picks ramadan up from the flags within 20 seconds, and TayfColors.blue then
        // holds the ramadan colour.
        ui.waitUntilMain(20_000) { Season.id == "ramadan" }
        assertEquals(Color(0xFFE3B24F), TayfColors.blue)
        // The next start applies the cached season and its launcher icon; a still mascot lets Compose idle.
        TestFlags.pollingEnabled = false
        ui.activityRule.scenario.recreate()
        val pm = app.context.packageManager
        ui.waitUntilMain {
            pm.getComponentEnabledSetting(LauncherIcons.componentName(app.context, "ramadan")) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(LauncherIcons.componentName(app.context, "default")))
        ui.waitFor("login-google")
    }

    @Test fun remoteTheme() {
        val ui = app.compose
        // lastApplied is set before the alias is synced, so both are awaited.
        ui.waitUntilMain { ThemeEngine.lastApplied == "ocean" && ThemeStore.currentAlias(app.context) == "christmas" }
        assertEquals(Color(0xFF102030), TayfColors.bg)
        assertEquals("christmas", ThemeStore.currentAlias(app.context))
        // A package whose hash does not match is refused and the installed theme stays.
        val pointer = File(themes, "pointer.json")
        // Bumps the version to 2 and replaces the recorded 64-hex hash, while the URL still serves
        // the ocean-1.zip bytes, so the hash check fails.
        pointer.writeText(pointer.readText().replace("\"version\":1", "\"version\":2").replace(Regex("[0-9a-f]{64}"), "0".repeat(64)))
        assertTrue(runCatching { ThemeEngine.refresh(app.context) }.isFailure)
        // Active id and version remain ocean and 1 after the refused refresh.
        assertEquals("ocean", ThemeStore.activeId(app.context)); assertEquals(1, ThemeStore.activeVersion(app.context))
        // A relaunch (ThemeEngine.start, then RemoteFlags.start with no season cached) keeps the theme.
        ui.activityRule.scenario.recreate()
        // After the recreate, the background and the launcher alias are still those of the
        // installed theme.
        ui.waitForIdle()
        assertEquals(Color(0xFF102030), TayfColors.bg)
        assertEquals("christmas", ThemeStore.currentAlias(app.context))
    }

    @Test fun updatePrompt() {
        val ui = app.compose
        // The notes shown come from notes.en in the flags.
        ui.waitFor("Update available"); ui.waitFor("Faster chats")
        // Update opens the apk URL in an ACTION_VIEW intent. Later closes the dialog and snoozes
        // the update, so shouldShow for the same flags then returns false.
        ui.onNodeWithText("Update").performClick()
        val opened = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app-updates.example/t.apk", opened.dataString)
        ui.onNodeWithText("Later").performClick()
        ui.waitGone("Update available")
        assertFalse(UpdateCheck.shouldShow(app.context, UpdateCheck.parse(app.backend.flagsFile!!.readText())!!))
    }

    @Test fun crashLogged() {
        val ui = app.compose
        ui.waitFor("login-google")
        val dir = File(app.context.filesDir, "crashes").apply { mkdirs() }
        (0..4).forEach { File(dir, "crash-20000101-00000$it.txt").writeText("old") }
        val boom = IllegalStateException("login failed for a@b.com")
        // Calls the handler CrashLog installed. It passes the exception on to the handler set in
        // setup and stores a redacted message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, previousSaw)
        val text = CrashLog.lastCrash(app.context)!!
        assertTrue(text, text.contains("message=login failed for <email>") && text.contains("IllegalStateException"))
        // Five old files plus the new one, minus the oldest file (suffix 0), leaves five.
        assertEquals(5, dir.list()!!.size)
        assertFalse(File(dir, "crash-20000101-000000.txt").exists())
    }
}
