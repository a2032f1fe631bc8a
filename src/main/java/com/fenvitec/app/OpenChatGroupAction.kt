/*
 * Holds one group with the chat screen's state holders and coroutine scope, so a call with no
 * arguments forwards all of them to openChatGroup. Each call hands over the same MutableState
 * objects, so any change openChatGroup makes to them shows in the caller's state.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenChatGroupAction(
  private val group: Group,
  private val openGroup: MutableState<Group?>,
  private val messages: MutableState<List<Message>>,
  private val ctx: Context,
  private val uid: String,
  private val scope: CoroutineScope,
  private val pending: MutableState<List<PendingMsg>>,
  private val hasOlder: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val loadErr: MutableState<Boolean>,
) : () -> Any? {
  /**
   * Returns openChatGroup's result as is; Any narrows the interface's Any? return type.
   */
  override fun invoke(): Any =
    openChatGroup(group, openGroup, messages, ctx, uid, scope, pending, hasOlder, loading, loadErr)
}
