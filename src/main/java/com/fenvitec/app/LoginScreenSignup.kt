package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class LoginScreenSignup(
  private val s: Strings,
  private val emailDelegate: MutableState<String>,
  private val passDelegate: MutableState<String>,
  private val signedUpDelegate: MutableState<Boolean>,
  private val errorDelegate: MutableState<String?>,
  private val busyDelegate: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      Supa.signup(emailDelegate.value, passDelegate.value)
      signedUpDelegate.value = true
    } catch (e: NetworkException) {
      errorDelegate.value = s.noConnection
    } catch (e: java.lang.Exception) {
      // Cancellation is also an Exception, so it is rethrown to end the coroutine instead of being
      // shown as an error.
      if (e is CancellationException) {
        throw e
      }
      errorDelegate.value = serverMessage(e).take(160)
    }
    // Reached after success or a shown error, never after cancellation.
    busyDelegate.value = false
  }
}
