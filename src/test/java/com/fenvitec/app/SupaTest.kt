/*
 * Exercises Supa directly, with no UI. Error mapping and query shaping are checked against a local
 * HttpServer, while Google sign-in and session storage use the BackendRule's backend. Supa keeps
 * process-wide state: its url, the current session and the stored session file. tearDown therefore
 * signs out and stops the local server after each test. supa_session.json in filesDir is edited
 * between Supa.init calls to simulate an expired session, a spent refresh token, and unreadable
 * storage.
 */
package com.fenvitec.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Supa's rules: error mapping, query shaping, the Google callback and the stored session. */
@RunWith(RobolectricTestRunner::class)
class SupaTest {
    @get:Rule val rule = BackendRule()
    private val context get() = rule.context
    private val file get() = File(context.filesDir, "supa_session.json")
    private var local: HttpServer? = null

    @After fun tearDown() {
        Supa.signOut()
        local?.stop(0)
    }

    /**
     * Runs the suspend call with runBlocking and returns the thrown exception. It fails if nothing
     * is thrown or if the exception is of another type.
     */
    private inline fun <reified T : Throwable> fails(crossinline call: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { call() } }

    /** HTTP errors keep their body, 429 gives the Retry-After, I/O gives NetworkException; '+' and order= are reshaped. */
    @Test fun errorsAndQueryShape() {
        var seen = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { local = it }
        server.createContext("/") { ex ->
            seen = ex.requestURI.rawQuery.orEmpty()
            // Answers by path: busy returns 429 with Retry-After 7, set_username returns 400 with
            // an error body, and anything else returns 200 with an empty array.
            val (code, body) = when (ex.requestURI.path) {
                "/rest/v1/rpc/busy" -> 429.also { ex.responseHeaders.add("Retry-After", "7") } to "{}"
                "/rest/v1/rpc/set_username" -> 400 to """{"code":"P0001","message":"username taken"}"""
                else -> 200 to "[]"
            }
            // The length is the string length, which equals the byte count only because every body
            // here is ASCII.
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        Supa.url = "http://127.0.0.1:${server.address.port}"
        runBlocking { Supa.select("m?g=eq.1&order=created_at.desc&order=id.desc&or=(created_at.lt.2025-01-01T10:00:00+00:00)") }
        // The + in the timestamp goes out as %2B. The two order parameters are merged into one
        // comma-separated list placed last.
        assertEquals("g=eq.1&or=(created_at.lt.2025-01-01T10:00:00%2B00:00)&order=created_at.desc,id.desc", seen)
        assertEquals(7, fails<RateLimitException> { Supa.rpc("busy", JSONObject()) }.retryAfterSeconds)
        val e = fails<ApiException> { Supa.rpc("set_username", JSONObject()) }
        // A 400 keeps the server's message in an ApiException, but it is not treated as an invalid
        // session. A 503 is not treated as one either.
        assertTrue(e.status == 400 && e.message!!.contains("username taken") && !Supa.isInvalidSession(e))
        assertFalse(Supa.isInvalidSession(ApiException(503, "upstream")))
        server.stop(0)
        // With the server stopped, the connection fails and surfaces as a NetworkException.
        fails<NetworkException> { Supa.rpc("set_username", JSONObject()) }
    }

    /** Only the auth callback signs in; the session is stored, restored, refreshed when expired, and rejected when revoked. */
    @Test fun googleSessionStoredRefreshedAndRejected() = runBlocking {
        Supa.init(context)
        // A link that is not the app's auth callback is refused, and so is a callback that carries
        // an error.
        assertFalse(Supa.finishGoogleAuth("https://join.example/#join/abc"))
        assertFalse(Supa.finishGoogleAuth("com.fenvitec.app://auth/callback#error=access_denied"))
        // The auth URL is fetched without following redirects, so the callback link is read from
        // the Location header.
        val link = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(Supa.googleAuthUrl()).build()).execute().use { it.header("Location")!! }
        assertTrue(Supa.finishGoogleAuth(link))
        val first = Supa.session!!
        // expires_at 0 makes the stored session expired. restore must then refresh it, keeping the
        // user, issuing a new access token and rewriting the file.
        file.writeText(JSONObject(file.readText()).put("expires_at", 0).toString())
        Supa.init(context)
        Supa.restore()
        assertEquals(first.userId, Supa.session!!.userId)
        assertNotEquals(first.accessToken, Supa.session!!.accessToken)
        assertEquals(Supa.session!!.accessToken, JSONObject(file.readText()).getString("access_token"))
        // The first refresh token was already spent by that refresh. Restoring with it fails with
        // an error that Supa counts as an invalid session.
        file.writeText(JSONObject(file.readText()).put("refresh_token", first.refreshToken).put("expires_at", 0).toString())
        Supa.init(context)
        assertTrue(Supa.isInvalidSession(fails<ApiException> { Supa.restore() }))
        // After signOut, a fresh init finds no stored session.
        Supa.signOut()
        Supa.init(context)
        assertNull(Supa.session)
    }

    /** A malformed or unreadable session file makes init throw SecureStorageException. */
    @Test fun brokenSessionStorageThrows() {
        // A file that is not JSON makes init throw SecureStorageException.
        file.writeText("{not json")
        assertThrows(SecureStorageException::class.java) { Supa.init(context) }
        file.delete()
        // A directory at the session file's path also makes init throw SecureStorageException.
        File(file, "x").mkdirs()
        assertThrows(SecureStorageException::class.java) { Supa.init(context) }
        file.deleteRecursively()
    }
}
