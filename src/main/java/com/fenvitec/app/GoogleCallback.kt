package com.fenvitec.app

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the latest incoming sign-in callback so that observers can pick it up; null when there
 * is none.
 */
object GoogleCallback {
    /**
     * StateFlow keeps only the latest value, and setting an equal value emits nothing.
     */
    val incoming = MutableStateFlow<String?>(null)
}
