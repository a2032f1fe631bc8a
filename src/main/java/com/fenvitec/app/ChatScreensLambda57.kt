package com.fenvitec.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Captures the list states, strings and group callback so the chat list content can be built later
 * within any LazyListScope.
 */
internal class ChatScreensLambda57(
  private val f0: MutableState<Any?>,
  private val f1: Strings,
  private val f2: MutableState<Any?>,
  private val f3: MutableState<Any?>,
  private val f4: MutableState<Any?>,
  private val f5: Function1<Group, Unit>,
  private val f6: MutableState<Any?>,
) : Function1<LazyListScope, Any?> {
  override fun invoke(p1: LazyListScope): Any =
    chatListContent(f0, f1, f2, f3, f4, f5, f6, p1)
}
