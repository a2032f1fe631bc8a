// Stands in for the app's hosted backend (Supabase-shaped): auth, REST tables and RPCs, avatar storage,
// and the public flags file and theme bucket. An in-memory HTTP server on 127.0.0.1 that starts empty.
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A failed request: HTTP [status], error [code] and message, sent as the JSON error body. */
internal class ApiError(val status: Int, val code: String, message: String) : Exception(message)

/** One response: status, body bytes (null for none), content type and extra headers. */
internal class Resp(val status: Int, val body: ByteArray? = null, val type: String = "application/json; charset=utf-8",
                    val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, v: Any) = Resp(status, v.toString().toByteArray())
        fun empty(status: Int = 204) = Resp(status)
    }
}

/** One parsed request; [uid] is the signed-in user or null for the anon key alone. */
internal class Req(val method: String, val path: String, val params: List<Pair<String, String>>,
                   val headers: Map<String, String>, val body: ByteArray, val uid: String?) {
    fun param(k: String) = params.firstOrNull { it.first == k }?.second
    fun header(k: String) = headers[k.lowercase()]
    fun text() = String(body, Charsets.UTF_8)
    fun json(): JSONObject = text().trim().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
}

/**
 * The backend stand-in. [owner] is the app owner's email (admin RPCs and the support inbox),
 * [flagsFile] is served as /app-config.json and [themeDir] as the public tayf-themes bucket; both
 * are re-read on every request. Set [deletionPaused] to make account deletion raise deletion_paused.
 */
class Backend(var owner: String? = null, var flagsFile: File? = null, var themeDir: File? = null) {
    @Volatile var deletionPaused = false
    /** Email of the account the Google sign-in stand-in uses when no login_hint is given. */
    @Volatile var googleEmail = "google.user@example.com"
    internal val auth = Auth()
    internal val db = HashMap<String, MutableList<JSONObject>>()
    internal val avatars = HashMap<String, ByteArray>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var lastStamp = Instant.EPOCH

    /** Binds 127.0.0.1 ([port] 0 picks a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** The live rows of [name], for tests that seed or inspect data (e.g. approve an outing). */
    fun table(name: String): MutableList<JSONObject> = synchronized(this) { rows(name) }

    /** Creates a confirmed email/password account and returns its user id. */
    fun addUser(email: String, password: String): String = synchronized(this) { auth.signup(email, password).id }

    internal fun rows(name: String) = db.getOrPut(name) { mutableListOf() }

    /** A unique, increasing timestamp in the Postgres timestamptz JSON form. */
    internal fun now(): String {
        var t = Instant.now().truncatedTo(ChronoUnit.MICROS)
        if (t <= lastStamp) t = lastStamp.plus(1, ChronoUnit.MICROS)
        lastStamp = t
        return STAMP.format(t)
    }

    internal fun isOwner(uid: String?) =
        uid != null && owner != null && auth.users[uid]?.email.equals(owner, ignoreCase = true)

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val path = ex.requestURI.rawPath
            val api = path.startsWith("/auth/v1/") || path.startsWith("/rest/v1/") ||
                (path.startsWith("/storage/v1/") && !path.startsWith(PUBLIC))
            if (api && path != "/auth/v1/authorize" && headers["apikey"].isNullOrBlank())
                throw ApiError(401, "no_api_key", "No API key found in request")
            val body = ex.requestBody.readBytes()
            synchronized(this) {
                val bearer = headers["authorization"]?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                val uid = if (api && !path.startsWith("/auth/") && bearer != null && bearer != headers["apikey"])
                    auth.uidOf(bearer) else null
                route(Req(ex.requestMethod.uppercase(), path, query(ex.requestURI.rawQuery), headers, body, uid), bearer)
            }
        } catch (e: ApiError) {
            Resp.json(e.status, errorBody(e.code, e.message ?: ""))
        } catch (e: Exception) {
            Resp.json(500, errorBody("XX000", e.toString()))
        }
        resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (resp.body == null) ex.sendResponseHeaders(resp.status, -1)
        else {
            ex.responseHeaders.add("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.status, resp.body.size.toLong())
            ex.responseBody.use { it.write(resp.body) }
        }
        ex.close()
    }

    private fun route(r: Req, bearer: String?): Resp {
        val p = r.path
        return when {
            p.startsWith("/auth/v1/") -> auth.route(r, bearer, this)
            p == "/app-config.json" && r.method == "GET" -> file(flagsFile)
            p.startsWith(PUBLIC) && r.method == "GET" ->
                p.removePrefix(PUBLIC).takeIf { it.isNotEmpty() && !it.contains('/') && !it.startsWith('.') }
                    ?.let { file(themeDir?.let { d -> File(d, decode(it)) }) } ?: notFound()
            p.startsWith("/rest/v1/rpc/") && r.method == "POST" -> rpc(p.removePrefix("/rest/v1/rpc/"), r.json(), r.uid)
            p.startsWith("/rest/v1/") -> rest(p.removePrefix("/rest/v1/"), r)
            p.startsWith("/storage/v1/object/") -> storage(r)
            else -> notFound()
        }
    }

    /** Avatars: GET .../object/[authenticated/]avatars/<path>; POST or PUT .../object/avatars/<uid>/<file>. */
    private fun storage(r: Req): Resp {
        val rest = r.path.removePrefix("/storage/v1/object/").removePrefix("authenticated/")
        if (!rest.startsWith("avatars/")) return notFound()
        val key = decode(rest.removePrefix("avatars/"))
        val uid = r.uid ?: throw ApiError(403, "Unauthorized", "Invalid JWT: sign in to use storage")
        return when (r.method) {
            "GET" -> avatars[key]?.let { Resp(200, it, "image/jpeg") } ?: notFound()
            "POST", "PUT" -> {
                if (!key.startsWith("$uid/")) throw ApiError(403, "Unauthorized", "new row violates row-level security policy")
                if (avatars.containsKey(key) && r.header("x-upsert") != "true")
                    throw ApiError(409, "Duplicate", "The resource already exists")
                avatars[key] = r.body
                Resp.json(200, JSONObject().put("Key", "avatars/$key"))
            }
            else -> notFound()
        }
    }

    private fun file(f: File?): Resp {
        if (f == null || !f.isFile) return notFound()
        val type = if (f.name.endsWith(".json")) "application/json" else "application/octet-stream"
        return Resp(200, f.readBytes(), type)
    }

    private fun notFound(): Resp = throw ApiError(404, "not_found", "Object not found")

    companion object {
        private const val PUBLIC = "/storage/v1/object/public/tayf-themes/"
        internal val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC)

        /** Percent-decodes; a bare '+' stays a plus so offsets such as +00:00 survive unencoded. */
        internal fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        internal fun query(raw: String?): List<Pair<String, String>> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=')
                if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
            }

        /** Supabase/PostgREST-style error body; auth clients read error/message, PostgREST ones code/message. */
        internal fun errorBody(code: String, message: String): JSONObject = JSONObject().put("code", code)
            .put("error", code).put("error_description", message).put("message", message)
            .put("details", JSONObject.NULL).put("hint", JSONObject.NULL)
    }
}

/** `--port N --owner EMAIL --flags FILE --themes DIR`: serves until killed. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val b = Backend(arg("--owner"), arg("--flags")?.let { File(it) }, arg("--themes")?.let { File(it) })
    val port = b.start(arg("--port")?.toInt() ?: 0)
    println("Backend stand-in on http://127.0.0.1:$port")
    Thread.sleep(Long.MAX_VALUE)
}
