package com.fenvitec.app

/**
 * Falls back to fixed text when the cause has no message; the cause is kept for handlers and logs.
 */
class SecureStorageException(cause: Throwable) : Exception(cause.message ?: "secure storage unavailable", cause)
