package com.fenvitec.app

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
