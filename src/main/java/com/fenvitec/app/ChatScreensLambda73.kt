package com.fenvitec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument action that opens the captured group by passing every captured value to
 * openChatGroup in constructor order.
 */
internal class ChatScreensLambda73(
  private val f0: Group,
  private val f1: MutableState<Any?>,
  private val f2: MutableState<Any?>,
  private val f3: Context,
  private val f4: String,
  private val f5: CoroutineScope,
  private val f6: MutableState<Any?>,
  private val f7: MutableState<Any?>,
  private val f8: MutableState<Any?>,
  private val f9: MutableState<Any?>,
) : Function0<Any?> {
  override fun invoke(): Any =
    openChatGroup(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9)
}
