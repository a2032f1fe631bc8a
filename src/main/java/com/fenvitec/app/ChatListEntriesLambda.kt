package com.fenvitec.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the context, coroutine scope, group and states that chatListEntries needs; each call
 * passes them unchanged, in constructor order, with the given scope.
 */
internal class ChatListEntriesLambda(
  private val messages: MutableState<List<Message>>,
  private val strings: Strings,
  private val ctx: Context,
  private val myId: String,
  private val group: Group,
  private val scope: CoroutineScope,
  private val pending: MutableState<List<PendingMsg>>,
  private val sending: MutableState<Boolean>,
  private val hasOlder: MutableState<Boolean>,
  private val replyTarget: MutableState<Message?>,
  private val msgActionFor: MutableState<Message?>,
  private val loadingOlder: MutableState<Boolean>,
) : (LazyListScope) -> Any? {
  override fun invoke(list: LazyListScope): Any =
    chatListEntries(messages, strings, ctx, myId, group, scope, pending, sending, hasOlder, replyTarget, msgActionFor,
      loadingOlder, list)
}
