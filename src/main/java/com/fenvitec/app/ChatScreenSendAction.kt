/*
 * Holds one pending message together with every piece of chat state it affects, so that a call
 * with no arguments hands them all to attemptSend and can serve as a plain click callback.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSendAction(
    private val pm: PendingMsg,
    private val ctx: Context,
    private val myId: String,
    private val scope: CoroutineScope,
    private val group: Group,
    private val pending: MutableState<List<PendingMsg>>,
    private val sending: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val hasOlder: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        attemptSend(ctx, myId, scope, group, pending, sending, messages, hasOlder, pm)
    }
}
