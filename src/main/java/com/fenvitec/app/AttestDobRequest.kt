package com.fenvitec.app

import androidx.compose.runtime.MutableState

/** Sends the entered date of birth as the adult attestation. */
internal suspend fun attestDobRequest(dob: MutableState<String>) {
    // The string is sent as typed; no date validation happens here.
    Api.attestAdult(dob.value)
}
