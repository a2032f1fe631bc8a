// Stands in for the hosted backend's auth service (sign-up confirmed at once, password log-in, refresh
// with rotation, user, logout) and for the Google sign-in service: /auth/v1/authorize signs the Google
// account in at once and redirects back with the session in the URL fragment.
package stub.backend

import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

internal class User(val id: String, val email: String, val password: String?)

/** One signed-in session: an opaque access token with an expiry and its refresh token. */
internal class Session(val uid: String, val access: String, val refresh: String, val expires: Long)

internal class Auth {
    val users = LinkedHashMap<String, User>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()

    fun byEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun signup(email: String, password: String?): User {
        val e = email.trim().lowercase()
        if (!EMAIL.matches(e)) throw ApiError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (byEmail(e) != null) throw ApiError(422, "user_already_exists", "User already registered")
        if (password != null && password.length < 6)
            throw ApiError(422, "weak_password", "Password should be at least 6 characters")
        return User(UUID.randomUUID().toString(), e, password).also { users[it.id] = it }
    }

    /** The user of a live access token; 401 when it is unknown, revoked or expired. */
    fun uidOf(bearer: String): String {
        val s = byAccess[bearer]
        if (s == null || s.expires < System.currentTimeMillis() || s.uid !in users)
            throw ApiError(401, "bad_jwt", "invalid JWT: token is expired or unknown")
        return s.uid
    }

    fun delete(uid: String) {
        users.remove(uid)
        byAccess.values.removeIf { it.uid == uid }
        byRefresh.values.removeIf { it.uid == uid }
    }

    private fun issue(uid: String): Session {
        // Tokens here are random opaque strings, while the hosted auth service issues signed JWTs
        // that a client can decode; the expiry stored here is checked only in uidOf.
        val s = Session(uid, token(), token(), System.currentTimeMillis() + TTL * 1000)
        byAccess[s.access] = s
        byRefresh[s.refresh] = s
        return s
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("email", u.email)

    private fun sessionJson(s: Session) = JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
        .put("expires_in", TTL).put("expires_at", s.expires / 1000).put("token_type", "bearer")
        .put("user", userJson(users.getValue(s.uid)))

    private fun invalidGrant(msg: String): Nothing = throw ApiError(400, "invalid_grant", msg)

    fun route(r: Req, bearer: String?, b: Backend): Resp = when ("${r.method} ${r.path.removePrefix("/auth/v1/")}") {
        "POST signup" -> r.json().let { Resp.json(200, userJson(signup(it.optString("email"), it.optString("password")))) }
        "POST token" -> when (r.param("grant_type")) {
            "password" -> {
                val j = r.json()
                val u = byEmail(j.optString("email"))?.takeIf { it.password != null && it.password == j.optString("password") }
                    ?: invalidGrant("Invalid login credentials")
                Resp.json(200, sessionJson(issue(u.id)))
            }
            "refresh_token" -> {
                // A refresh token works only once here and is gone at once, unlike the hosted
                // service, which keeps a short reuse window for a token it has just rotated.
                val old = byRefresh.remove(r.json().optString("refresh_token"))?.takeIf { it.uid in users }
                    ?: invalidGrant("Invalid Refresh Token: Refresh Token Not Found")
                Resp.json(200, sessionJson(issue(old.uid)))
            }
            else -> throw ApiError(400, "validation_failed", "unsupported_grant_type")
        }
        "GET user" -> Resp.json(200, userJson(users.getValue(uidOf(bearer ?: ""))))
        "POST logout" -> {
            // Logout here drops only this session's access and refresh tokens, so the access token
            // fails at once; the hosted service leaves issued access tokens valid until they
            // expire.
            byAccess.remove(bearer ?: "")?.let { byRefresh.remove(it.refresh) }
            Resp.empty()
        }
        "GET authorize" -> authorize(r, b)
        else -> throw ApiError(404, "not_found", "no such auth endpoint")
    }

    /** The Google sign-in stand-in: the login_hint account (or [Backend.googleEmail]), created when new. */
    private fun authorize(r: Req, b: Backend): Resp {
        if (r.param("provider") != "google")
            throw ApiError(400, "validation_failed", "Unsupported provider: provider is not enabled")
        val back = r.param("redirect_to")?.takeIf { it.isNotBlank() }
            ?: throw ApiError(400, "validation_failed", "redirect_to is required")
        val email = r.param("login_hint")?.takeIf { it.isNotBlank() } ?: b.googleEmail
        val fragment = if (!EMAIL.matches(email.trim().lowercase()))
            "error=invalid_request&error_description=" + URLEncoder.encode("Unable to validate email address", "UTF-8")
        else {
            val s = issue((byEmail(email) ?: signup(email, null)).id)
            "access_token=${s.access}&refresh_token=${s.refresh}&expires_in=$TTL&token_type=bearer"
        }
        return Resp(302, null, headers = mapOf("Location" to "$back#$fragment"))
    }

    companion object {
        const val TTL = 3600L
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val random = SecureRandom()

        /** A random URL-safe token. */
        fun token(bytes: Int = 32): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
    }
}
