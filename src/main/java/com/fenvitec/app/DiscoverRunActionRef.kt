/*
 * Holds the screen's coroutine scope and state holders so that one instance can be passed around
 * as a plain two-argument function taking a suspend block and a message. Each call forwards every
 * field, plus block and okMsg, unchanged to discoverScreenRunAction.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DiscoverRunActionRef(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val s: Strings,
    private val outings: MutableState<List<Outing>>,
    private val joined: MutableState<Set<String>>,
    private val err: MutableState<Boolean>,
) : (suspend () -> Unit, String) -> Unit {
    /**
     * Arguments are passed by name, so the many same-typed MutableState fields cannot be silently
     * swapped if the callee's parameter order changes.
     */
    override fun invoke(block: suspend () -> Unit, okMsg: String) {
        discoverScreenRunAction(
            scope = scope,
            busy = busy,
            actionError = actionError,
            notice = notice,
            s = s,
            outings = outings,
            joined = joined,
            err = err,
            block = block,
            okMsg = okMsg
        )
    }
}
