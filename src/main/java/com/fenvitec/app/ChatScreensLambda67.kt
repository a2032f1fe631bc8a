package com.fenvitec.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the context, coroutine scope, group and states that chatListEntries needs; each call
 * passes them unchanged, in constructor order, with the given scope.
 */
internal class ChatScreensLambda67(
  private val f0: MutableState<Any?>,
  private val f1: Strings,
  private val f2: Context,
  private val f3: String,
  private val f4: Group,
  private val f5: CoroutineScope,
  private val f6: MutableState<Any?>,
  private val f7: MutableState<Any?>,
  private val f8: MutableState<Any?>,
  private val f9: MutableState<Any?>,
  private val f10: MutableState<Any?>,
  private val f11: MutableState<Any?>,
) : Function1<LazyListScope, Any?> {
  override fun invoke(p1: LazyListScope): Any =
    chatListEntries(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, p1)
}
