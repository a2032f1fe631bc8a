/*
 * Keeps the app's color tokens and launcher alias in step with a remotely published theme package.
 * start applies whatever theme ThemeStore records as active, falling back to built-in defaults
 * when no cached manifest exists. refreshAsync and refresh fetch a small JSON pointer, and only
 * when it names a different id or version do they download the zip, verify its SHA-256, unpack it
 * through install into a temporary folder and rename it into place. After a switch, the active
 * record is updated, other packages are purged, TayfColors gets the new tokens and syncAlias
 * reconciles the launcher icon.
 */
package com.fenvitec.app

import android.content.Context

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object ThemeEngine {

    private const val TAG = "TayfTheme"
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * Throttle window for non-forced refreshes: 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
     */
    private const val MIN_CHECK_INTERVAL_MS = 30 * 60 * 1000L

    /**
     * Mutable at runtime; it is also the reference URL that packageUrlAllowed compares each
     * package URL against.
     */
    @Volatile
    var pointerUrl: String =
        "https://themes.example/storage/v1/object/public/tayf-themes/pointer.json"

    /**
     * Built on first use and shared by the pointer fetch and the package download; a connect over
     * 8 s or a read stall over 15 s fails the call.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Id whose tokens were last pushed to TayfColors; volatile so readers on other threads see
     * writes made by the IO coroutine.
     */
    @Volatile var lastApplied: String = "default"
        private set
    /**
     * Message from the last failed background refresh; every successful refresh resets it to null.
     */
    @Volatile var lastError: String? = null
        private set

    /** Apply persisted tokens synchronously. */
    fun start(ctx: Context) {
        val id = ThemeStore.activeId(ctx)
        if (id == "default") {
            TayfColors.set(ThemeTokens.DEFAULT)
            lastApplied = "default"
            syncAlias(ctx, "default")
            return
        }
        val version = ThemeStore.activeVersion(ctx)
        val cached = ThemeStore.cachedManifest(ctx, id, version)
        // With no cached manifest for a non-default id, purgeAll is called and defaults are
        // applied instead.
        if (cached == null) {
            ThemeStore.purgeAll(ctx)
            TayfColors.set(ThemeTokens.DEFAULT)
            lastApplied = "default"
            syncAlias(ctx, "default")
            return
        }
        // The manifest builds its tokens with the package directory passed in, the same directory
        // install renamed the package into.
        TayfColors.set(cached.tokens(ThemeStore.dirFor(ctx, id, version)))
        lastApplied = id
        syncAlias(ctx, cached.launcherAlias)
    }

    /** Fire-and-forget refresh (throttled unless force). Local package wins on failure. */
    fun refreshAsync(ctx: Context, force: Boolean = false) {
        // The application context is kept because the coroutine may run after the caller is gone.
        val app = ctx.applicationContext
        if (!force) {
            // Example: last check at 10:00, now 10:20, so 20 min is under 30 and nothing is
            // fetched. refresh stamps this time before any network work, so failed attempts also
            // start the window.
            val last = ThemeStore.prefs(app).getLong(KEY_LAST_CHECK, 0L)
            if (System.currentTimeMillis() - last < MIN_CHECK_INTERVAL_MS) return
        }
        // runCatching keeps every failure inside the coroutine; cancellation is not recorded as an
        // error.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { refresh(app) }.onFailure { e ->
                if (e !is CancellationException) lastError = e.message
            }
        }
    }

    /** Synchronous refresh; throws on failure. Returns the active theme id. */
    fun refresh(ctx: Context): String {
        ThemeStore.prefs(ctx).edit()
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

        val ptr = fetchPointer()
        val currentId = ThemeStore.activeId(ctx)
        val currentVersion = ThemeStore.activeVersion(ctx)

        // Same id and version means nothing to download, and the tokens are not reapplied here.
        if (ptr.active == currentId && ptr.version == currentVersion) {
            lastError = null
            return currentId
        }

        // A "default" pointer needs no package: all stored packages are purged and the built-in
        // tokens and alias are applied.
        if (ptr.active == "default") {
            ThemeStore.purgeAll(ctx)
            TayfColors.set(ThemeTokens.DEFAULT)
            lastApplied = "default"
            syncAlias(ctx, "default")
            lastError = null
            return "default"
        }

        // Checks run before any download: id format, engine version, URL present, URL allowed
        // relative to pointerUrl; each failure throws IllegalArgumentException.
        require(THEME_ID_RE.matches(ptr.active)) { "bad pointer id" }
        require(ptr.minEngineVersion <= THEME_ENGINE_VERSION) { "theme needs newer engine" }
        val url = requireNotNull(ptr.url) { "pointer has no url" }
        require(packageUrlAllowed(pointerUrl, url)) { "package url must use the pointer's scheme" }

        val zipBytes = download(url)
        // Exact string equality against the lowercase hex produced by sha256 below.
        require(sha256(zipBytes) == ptr.sha256) { "package hash mismatch" }

        val manifest = install(ctx, zipBytes, ptr.active, ptr.version)

        // The active record changes only after install succeeded, and before purgeExcept, so the
        // package kept is the new one.
        ThemeStore.setActive(ctx, ptr.active, ptr.version)
        ThemeStore.purgeExcept(ctx, ptr.active, ptr.version)
        TayfColors.set(manifest.tokens(ThemeStore.dirFor(ctx, ptr.active, ptr.version)))
        lastApplied = ptr.active
        syncAlias(ctx, manifest.launcherAlias)

        lastError = null
        return ptr.active
    }

    /** Launcher alias resolution: a remote override other than 'default' replaces the
     *  theme alias; the launcher is only touched when the target differs from the current alias. */
    private fun syncAlias(ctx: Context, themeAlias: String) {
        // Example: override "a" gives target "a" whatever the theme says; an override of "default"
        // falls through to themeAlias.
        val override = RemoteFlags.aliasOverride(ctx).takeIf { it != "default" }
        val target = override ?: themeAlias
        if (ThemeStore.currentAlias(ctx) == target) return
        LauncherIcons.apply(ctx, target)
    }

    private fun fetchPointer(): ThemePointer {
        val req = Request.Builder().url(pointerUrl)
            .header("Cache-Control", "no-cache").build()
        // use closes the response on every path, including the return inside the block.
        client.newCall(req).execute().use { resp ->
            require(resp.isSuccessful) { "pointer HTTP ${resp.code}" }
            val body = resp.body?.string() ?: error("empty pointer")
            // The limit counts UTF-8 bytes, not characters: at most 8192.
            require(body.toByteArray(Charsets.UTF_8).size <= 8192) { "pointer too large" }
            val o = JSONObject(body)
            require(o.optInt("schema", -1) == 1) { "unsupported pointer schema" }
            // Missing fields default to active "default", version 0 and minEngineVersion 1; an
            // empty url becomes null so refresh's requireNotNull rejects it. The sha is validated
            // only when a package will be needed.
            val active = o.optString("active", "default")
            val version = o.optInt("version", 0)
            val sha = o.optString("sha256", "")
            val urlField: String? = o.optString("url", "").ifEmpty { null }
            val minEngine = o.optInt("minEngineVersion", 1)
            if (active != "default") {
                require(THEME_SHA_RE.matches(sha)) { "bad pointer sha256" }
            }
            return ThemePointer(active, version, sha, urlField, minEngine)
        }
    }

    private fun download(url: String): ByteArray {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            require(resp.isSuccessful) { "package HTTP ${resp.code}" }
            val rb = resp.body ?: error("empty package")
            val declared = rb.contentLength()
            // -1 means the length is unknown
            require(declared in -1L..THEME_MAX_ZIP_BYTES) { "package too large" }
            // bytes() reads the whole body into memory.
            val out = rb.bytes()
            require(out.size <= THEME_MAX_ZIP_BYTES) { "package too large" }
            return out
        }
    }

    /** Unpack + validate the package into a temp dir, then move it into place. */
    fun install(ctx: Context, zipBytes: ByteArray, id: String, version: Int): ThemeManifest {
        // The temp folder is cleared first so files from an earlier failed attempt don't mix in;
        // after a failure it stays until the next attempt.
        val tmp = File(ThemeStore.root(ctx), "tmp-$id-$version")
        tmp.deleteRecursively()
        tmp.mkdirs()
        var entries = 0
        var total = 0L
        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    entries++
                    require(entries <= THEME_MAX_ENTRIES) { "too many files" }
                    require(e.name == "theme.json" || THEME_ASSET_RE.matches(e.name)) {
                        "illegal entry name"
                    }
                    val outFile = File(tmp, e.name)
                    // Canonical paths resolve ".." and links; the trailing separator also rejects
                    // a sibling such as "tmp-a-1x", which a bare prefix check on "tmp-a-1" would
                    // accept.
                    require(outFile.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
                        "path escape"
                    }
                    var perFile = 0L
                    FileOutputStream(outFile).use { out ->
                        val buf = ByteArray(8192)
                        // Bytes are counted as they are inflated, so both limits apply to the real
                        // unpacked size rather than declared sizes; read returns -1 at the end of
                        // an entry.
                        while (true) {
                            val r = zin.read(buf)
                            if (r <= 0) break
                            perFile += r
                            total += r
                            require(perFile <= THEME_MAX_ENTRY_BYTES) { "entry too large" }
                            require(total <= THEME_MAX_ZIP_BYTES) { "package too large" }
                            out.write(buf, 0, r)
                        }
                    }
                }
                // Directory entries are skipped and not counted toward THEME_MAX_ENTRIES.
                zin.closeEntry()
                e = zin.nextEntry
            }
        }
        val manifestFile = File(tmp, "theme.json")
        require(manifestFile.isFile) { "no theme.json" }
        val manifest = ThemeManifest.parse(manifestFile.readText())
        // The manifest must carry the id the pointer named.
        require(manifest.id == id) { "manifest id mismatch" }
        val target = ThemeStore.dirFor(ctx, id, version)
        // Any existing folder for this id and version is removed first so renameTo is not blocked
        // by it.
        target.deleteRecursively()
        require(tmp.renameTo(target)) { "could not install package" }
        return manifest
    }

    fun sha256(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }
}
