/*
 * Logs in with the current email and password, then calls onLoggedIn, or writes a failure message
 * to error. Either way, busy is cleared afterwards.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class LoginScreenLogin(
  private val onLoggedIn: () -> Unit,
  private val s: Strings,
  private val email: MutableState<String>,
  private val pass: MutableState<String>,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      Supa.login(email.value, pass.value)
      onLoggedIn()
    } catch (e: NetworkException) {
      error.value = s.noConnection
    } catch (e: Exception) {
      // Cancellation is rethrown so the coroutine stops, which also skips clearing busy.
      if (e is CancellationException) {
        throw e
      }
      error.value = serverMessage(e).take(160)
    }
    busy.value = false
  }
}
