/*
 * Signs up with the current email and password and sets signedUp on success. Failures write a
 * message to error, and busy is cleared afterwards.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class LoginScreenSignup(
  private val s: Strings,
  private val email: MutableState<String>,
  private val pass: MutableState<String>,
  private val signedUp: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      Supa.signup(email.value, pass.value)
      signedUp.value = true
    } catch (e: NetworkException) {
      error.value = s.noConnection
    } catch (e: Exception) {
      if (e is CancellationException) {
        throw e
      }
      // The message is cut to 160 characters, so a 300-character server message shows only its
      // first 160.
      error.value = serverMessage(e).take(160)
    }
    busy.value = false
  }
}
