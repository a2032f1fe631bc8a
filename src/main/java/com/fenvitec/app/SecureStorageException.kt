package com.fenvitec.app

/**
 * Falls back to fixed text when the cause has no message.
 */
class SecureStorageException(cause: Throwable) : Exception(cause.message ?: "secure storage unavailable")
