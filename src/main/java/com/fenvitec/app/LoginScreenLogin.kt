package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class LoginScreenLogin(
  private val onLoggedIn: () -> Unit,
  private val s: Strings,
  private val emailDelegate: MutableState<String>,
  private val passDelegate: MutableState<String>,
  private val errorDelegate: MutableState<String?>,
  private val busyDelegate: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      Supa.login(emailDelegate.value, passDelegate.value)
      onLoggedIn()
    } catch (e: NetworkException) {
      errorDelegate.value = s.noConnection
    } catch (e: java.lang.Exception) {
      // Cancellation is also an Exception, so it is rethrown to stop the coroutine instead of
      // being reported as an error.
      if (e is CancellationException) {
        throw e
      }
      // Server text is cut to 160 characters.
      errorDelegate.value = serverMessage(e).take(160)
    }
    busyDelegate.value = false
  }
}
