package com.fenvitec.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Maps a failure to a user-facing string. */
fun failureText(e: Exception, s: Strings): String = when (e) {
    is NetworkException -> s.noConnection
    is RateLimitException -> {
        // Only honour a countdown between 1 second and an hour; otherwise fall back to the generic line.
        val secs = e.retryAfterSeconds?.takeIf { it in 1..3600 }
        // slowDownIn may yield null, so the plain slow-down line covers that case too.
        if (secs != null) s.slowDownIn(secs) ?: s.slowDown else s.slowDown
    }
    else -> s.mapServerError(serverMessage(e))
}

/** Extracts the JSON "message" field from the exception text, or the raw text if there is none. */
fun serverMessage(e: Exception): String {
    val message = e.message ?: return "error"
    // Takes the first "message" value up to its next quote; {"message":"Too busy"} gives Too busy.
    return Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
        .find(message)?.groupValues?.get(1) ?: message
}

/** HTTP 429 from the backend; [retryAfterSeconds] is the Retry-After header when it is a number. */
class RateLimitException(val retryAfterSeconds: Int?, body: String = "") : Exception("HTTP 429: $body")

/**
 * Client for the Supabase backend: auth, PostgREST reads, writes and RPCs, and avatar storage.
 * The session is kept in an app-private file, so a restart stays signed in.
 */
object Supa {
    /** Server base URL. */
    @Volatile var url: String = "https://api.example"

    /** The project's public anon key, sent as `apikey` on every request. */
    val anonKey: String = "tayf-anon-key"

    /** Where Google sign-in comes back to (the app's deep link). */
    private const val REDIRECT = "com.fenvitec.app://auth/callback"
    private const val BUCKET = "avatars"

    /** A signed-in user's tokens; [expiresAt] is in epoch milliseconds. */
    class Session(val userId: String, val accessToken: String, val refreshToken: String, val expiresAt: Long)

    /** A newer sign-in or a sign-out replaced the session while [restore] ran. */
    class StaleAuthException : Exception("session replaced")

    /** The signed-in session, null when signed out. */
    @Volatile var session: Session? = null
        private set

    /** Counts sign-ins and sign-outs (token refreshes do not), so [restore] can tell it was overtaken. */
    @Volatile private var epoch = 0
    @Volatile private var file: File? = null
    private val refreshLock = Any()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Loads the stored session; an unreadable or malformed session file throws [SecureStorageException]. */
    fun init(context: Context) {
        val f = File(context.filesDir, "supa_session.json")
        session = try {
            if (f.exists()) JSONObject(f.readText()).let {
                Session(it.getString("user_id"), it.getString("access_token"),
                    it.getString("refresh_token"), it.getLong("expires_at"))
            } else null
        } catch (e: Exception) {
            throw SecureStorageException(e)
        }
        file = f
    }

    /** The page that starts Google sign-in; it ends at the app's callback link. */
    fun googleAuthUrl(): String = "$url/auth/v1/authorize?provider=google&redirect_to=$REDIRECT"

    /** Signs in with email and password and stores the session. */
    suspend fun login(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password)
        val o = JSONObject(String(withContext(Dispatchers.IO) {
            check(exec("POST", "auth/v1/token?grant_type=password", json(body), null))!!
        }))
        replace(tokens(o, o.obj("user")?.str("id").orEmpty()))
    }

    /** Creates an account; the user logs in afterwards. */
    suspend fun signup(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password)
        withContext(Dispatchers.IO) { check(exec("POST", "auth/v1/signup", json(body), null)) }
    }

    /**
     * Finishes Google sign-in from the callback link's fragment. False for any other link, a
     * cancelled sign-in or a link without tokens.
     */
    suspend fun finishGoogleAuth(url: String): Boolean {
        if (!url.startsWith(REDIRECT)) return false
        val p = url.substringAfter('#', url.substringAfter('?', "")).split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val access = p["access_token"]?.takeIf { it.isNotBlank() } ?: return false
        val refresh = p["refresh_token"]?.takeIf { it.isNotBlank() } ?: return false
        val user = JSONObject(String(withContext(Dispatchers.IO) {
            check(exec("GET", "auth/v1/user", null, access))!!
        }))
        val expiresIn = p["expires_in"]?.toLongOrNull() ?: 3600
        replace(Session(user.getString("id"), access, refresh, System.currentTimeMillis() + expiresIn * 1000))
        return true
    }

    /**
     * Checks the stored session with the server, refreshing it when needed. Throws only
     * [StaleAuthException], [NetworkException] or [ApiException] (a 429 included).
     */
    suspend fun restore() {
        val mark = epoch
        val failure: Exception? = try {
            authed("GET", "auth/v1/user")
            null
        } catch (e: RateLimitException) {
            ApiException(429, e.message.orEmpty())
        } catch (e: ApiException) {
            e
        } catch (e: NetworkException) {
            e
        }
        if (epoch != mark) throw StaleAuthException()
        if (failure != null) throw failure
    }

    /** True when the server rejected the session or its refresh token, not for passing trouble. */
    fun isInvalidSession(e: ApiException): Boolean = e.status == 401 || e.status == 403 ||
        (e.status == 400 && (e.message.orEmpty().contains("invalid_grant") ||
            e.message.orEmpty().contains("refresh token", ignoreCase = true)))

    /** Forgets the session here and in storage; the server logout is best-effort and never throws. */
    fun signOut() {
        val old = session
        replace(null)
        if (old != null) CoroutineScope(Dispatchers.IO).launch {
            try { exec("POST", "auth/v1/logout", null, old.accessToken) } catch (_: Exception) { }
        }
    }

    /** PostgREST read of `table?query`; the rows as a JSON array. */
    suspend fun select(pathAndQuery: String): JSONArray =
        JSONArray(String(authed("GET", "rest/v1/" + restQuery(pathAndQuery))!!))

    /** PostgREST POST or PATCH; the representation's body text ("" when there is none). */
    suspend fun mutate(method: String, path: String, body: JSONObject): String =
        String(authed(method, "rest/v1/" + restQuery(path), json(body), mapOf("Prefer" to "return=representation"))!!)

    /** Calls a database function; its raw JSON answer as text ("" when empty). */
    suspend fun rpc(name: String, body: JSONObject): String =
        String(authed("POST", "rest/v1/rpc/$name", json(body))!!)

    /** An object of the avatars bucket; null when it does not exist. */
    suspend fun storageGet(objectPath: String): ByteArray? =
        authed("GET", "storage/v1/object/authenticated/$BUCKET/$objectPath", missingOk = true)

    /** Uploads a JPEG to the avatars bucket, replacing any object at the path. */
    suspend fun storagePutJpeg(objectPath: String, jpeg: ByteArray) {
        authed("POST", "storage/v1/object/$BUCKET/$objectPath",
            jpeg.toRequestBody("image/jpeg".toMediaType()), mapOf("x-upsert" to "true"))
    }

    /**
     * Encodes '+' in the query (PostgREST reads a bare '+' as a space, breaking "+00:00" offsets)
     * and merges repeated order= parameters into one comma list, which is what PostgREST reads.
     */
    internal fun restQuery(pathAndQuery: String): String {
        val params = pathAndQuery.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
        val (orders, rest) = params.partition { it.startsWith("order=") }
        val all = if (orders.isEmpty()) rest else rest + orders.joinToString(",", "order=") { it.removePrefix("order=") }
        return pathAndQuery.substringBefore('?') + (if (all.isEmpty()) "" else "?" + all.joinToString("&").replace("+", "%2B"))
    }

    /** A request with the session's token, refreshed when expired or refused once with 401. */
    private suspend fun authed(method: String, path: String, body: RequestBody? = null,
                               headers: Map<String, String> = emptyMap(), missingOk: Boolean = false): ByteArray? =
        withContext(Dispatchers.IO) {
            val s = session
            val token = if (s == null || s.expiresAt - 60_000 > System.currentTimeMillis()) s?.accessToken else refresh(s.accessToken)
            var r = exec(method, path, body, token, headers)
            if (r.code == 401 && token != null) r = exec(method, path, body, refresh(token), headers)
            check(r, missingOk)
        }

    /** Trades the refresh token for new ones unless another call already did; the token to use. */
    private fun refresh(used: String): String? {
        synchronized(refreshLock) {
            val s = session ?: return null
            if (s.accessToken != used) return s.accessToken
            val body = JSONObject().put("refresh_token", s.refreshToken)
            val fresh = tokens(JSONObject(String(check(exec("POST", "auth/v1/token?grant_type=refresh_token", json(body), null))!!)), s.userId)
            synchronized(this) { if (session === s) { session = fresh; save(fresh) } }
            return session?.accessToken
        }
    }

    private fun tokens(o: JSONObject, userId: String) = Session(userId.ifBlank { throw ApiException(500, "no user in token answer") },
        o.getString("access_token"), o.getString("refresh_token"),
        System.currentTimeMillis() + o.optLong("expires_in", 3600) * 1000)

    /** Sets the session after a sign-in or sign-out and stores it. */
    private fun replace(s: Session?) = synchronized(this) {
        session = s
        epoch++
        save(s)
    }

    /** Writes the session file through a temporary file and a rename; a failure is only logged. */
    private fun save(s: Session?) {
        val f = file ?: return
        try {
            if (s == null) { f.delete(); return }
            val tmp = File(f.path + ".tmp")
            tmp.writeText(JSONObject().put("user_id", s.userId).put("access_token", s.accessToken)
                .put("refresh_token", s.refreshToken).put("expires_at", s.expiresAt).toString())
            if (!tmp.renameTo(f)) throw IOException("rename failed")
        } catch (e: Exception) {
            Log.w("Tayf", "session not saved", e)
        }
    }

    private class Reply(val code: Int, val bytes: ByteArray, val retryAfter: Int?)

    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    /** One blocking request; I/O failures become [NetworkException]. */
    private fun exec(method: String, path: String, body: RequestBody?, token: String?,
                     headers: Map<String, String> = emptyMap()): Reply {
        val req = Request.Builder().url(url.trimEnd('/') + "/" + path).header("apikey", anonKey)
            .method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody())
        if (token != null) req.header("Authorization", "Bearer $token")
        headers.forEach { (k, v) -> req.header(k, v) }
        try {
            client.newCall(req.build()).execute().use {
                return Reply(it.code, it.body?.bytes() ?: ByteArray(0), it.header("Retry-After")?.trim()?.toIntOrNull())
            }
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    /** The body of a 2xx answer; 404 gives null when [missingOk]; 429 and other errors throw. */
    private fun check(r: Reply, missingOk: Boolean = false): ByteArray? = when {
        r.code in 200..299 -> r.bytes
        missingOk && r.code == 404 -> null
        r.code == 429 -> throw RateLimitException(r.retryAfter, String(r.bytes))
        else -> throw ApiException(r.code, String(r.bytes))
    }
}
