/*
 * Wraps a cause and takes its message, falling back to "network".
 */
package com.fenvitec.app

class NetworkException(cause: Throwable) : Exception(cause.message ?: "network")
