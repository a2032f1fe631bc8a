package com.fenvitec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stub.backend.Backend
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * Starts a fresh backend stand-in on 127.0.0.1 for each test and points Supa, RemoteFlags and
 * ThemeEngine at it. [flags] is served as the flags file and [themeDir] as the theme bucket;
 * [setUp] runs before the test body (and before the activity starts under [AppRule]).
 * App files and preferences are fresh in every test; `object`s keep their state between tests.
 */
open class BackendRule(
    private val owner: String? = null,
    private val flags: String? = null,
    private val themeDir: File? = null,
    private val setUp: BackendRule.(Context) -> Unit = {},
) : TestRule {
    lateinit var backend: Backend
    /** The stand-in's base URL, e.g. http://127.0.0.1:41234. */
    lateinit var url: String
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            val f = flags?.let { File.createTempFile("flags", ".json").apply { writeText(it); deleteOnExit() } }
            backend = Backend(owner, f, themeDir)
            url = "http://127.0.0.1:${backend.start(0)}"
            Supa.url = url
            RemoteFlags.url = "$url/app-config.json"
            ThemeEngine.pointerUrl = "$url/storage/v1/object/public/tayf-themes/pointer.json"
            // Objects outlive a test: a season left on animates its mascot for ever and Compose never
            // idles, which a shorter idling timeout reports sooner.
            Season.set(null)
            IdlingPolicies.setMasterPolicyTimeout(20, TimeUnit.SECONDS)
            try {
                setUp(context)
                base.evaluate()
            } finally {
                // Compose applies snapshot writes through a message on the main looper, which
                // Robolectric clears between tests; a dropped one stalls it and no later test idles.
                Snapshot.sendApplyNotifications()
                shadowOf(Looper.getMainLooper()).idle()
                backend.stop()
                awaitAppThreads()
            }
        }
    }

    /**
     * Lets the app's background work of this test end here rather than in the next test: waits (up
     * to 10 s) until no other thread runs the app's code (a refresh or logout the activity started,
     * an effect's request), then runs what they posted to the main looper, until neither is left.
     */
    private fun awaitAppThreads() {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        do {
            while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (t, frames) ->
                    t != Thread.currentThread() && frames.any { it.className.startsWith("com.fenvitec.app.") } }) {
                Thread.sleep(5)
            }
            val posted = !main.isIdle
            main.idle()
        } while (posted && System.currentTimeMillis() < end)
    }

    /** Creates [email] in the stand-in and signs the app in as it (session file written); returns the user id. */
    fun signIn(email: String, password: String = "secret123"): String {
        val id = backend.addUser(email, password)
        Supa.init(context)
        runBlocking { Supa.login(email, password) }
        return id
    }
}

/** [BackendRule] around MainActivity started through the compose rule [compose]. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppRule(
    owner: String? = null,
    flags: String? = null,
    themeDir: File? = null,
    setUp: BackendRule.(Context) -> Unit = {},
) : BackendRule(owner, flags, themeDir, setUp) {
    val compose = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())

    override fun apply(base: Statement, description: Description): Statement =
        super.apply(compose.apply(base, description), description)
}

/**
 * The screens' effect dispatcher under the compose rule, which runs effects on the main thread as
 * the app's own dispatcher does: at once when already there; a coroutine resuming elsewhere (after
 * a withContext(Dispatchers.IO)) waits in the rule's scheduler, which the rule's clock runs on the
 * main thread at the next frame. (The rule's default, an unconfined dispatcher, resumed it on the IO
 * thread, where its state writes raced the main thread's layout.) The rule takes only a
 * TestDispatcher, whose constructor is internal to its library; hence the suppress.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.dispatch(context, block)
}

/**
 * The compose rule's waitUntil, running the main looper's work before each check: waitUntil only
 * advances the rule's clock, so work posted to the main looper after the last idle (Dispatchers.Main,
 * Compose's snapshot apply notifications) would wait for ever.
 */
fun AndroidComposeTestRule<*, *>.waitUntilMain(ms: Long = 10_000, condition: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Answers the photo picker the account screen opened with [picture] and waits for the crop screen
 * to load it.
 */
fun AppRule.pickPhoto(picture: BufferedImage = BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB)) {
    val ui = compose
    val png = File(context.cacheDir, "p.png")
    ImageIO.write(picture, "png", png)
    val act = shadowOf(ui.activity)
    act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    ui.waitFor("crop-viewport")
    ui.waitUntilMain { runCatching { ui.onNodeWithTag("crop-confirm").assertIsEnabled() }.isSuccess }
}

/** Picks a 600x400 photo and confirms the crop. */
fun AppRule.pickAndCropPhoto() {
    pickPhoto()
    compose.onNodeWithTag("crop-confirm").performScrollTo().performClick()
}

/** Waits (up to [ms]) until a node shows [text] (substring) or has the test tag [text]. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, ms: Long = 10_000): SemanticsNodeInteraction {
    waitUntilMain(ms) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodesWithTag(text).fetchSemanticsNodes().isNotEmpty()
    }
    return if (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())
        onAllNodesWithText(text, substring = true)[0] else onAllNodesWithTag(text)[0]
}

/** Waits until no node shows [text] any more. */
fun AndroidComposeTestRule<*, *>.waitGone(text: String, ms: Long = 10_000) =
    waitUntilMain(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Every text on screen, in tree order (for StartApp and failure messages). */
fun AndroidComposeTestRule<*, *>.texts(): List<String> {
    val out = ArrayList<String>()
    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach { walk(it) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    return out
}
