package com.fenvitec.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Captures the list states, strings and group callback so the chat list content can be built later
 * within any LazyListScope.
 */
internal class ChatListContentLambda(
  private val groups: MutableState<List<Group>?>,
  private val strings: Strings,
  private val err: MutableState<Boolean>,
  private val dmPeers: MutableState<Map<String, MemberProfile>>,
  private val previews: MutableState<Map<String, Message>>,
  private val onOpen: (Group) -> Unit,
  private val reloadTick: MutableState<Int>,
) : (LazyListScope) -> Any? {
  override fun invoke(list: LazyListScope): Any =
    chatListContent(groups, strings, err, dmPeers, previews, onOpen, reloadTick, list)
}
