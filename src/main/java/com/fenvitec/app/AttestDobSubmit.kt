package com.fenvitec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits the attestation; on success bumps [reload], on failure sets [failed], then clears [busy]. */
internal suspend fun attestDobSubmit(
    dob: MutableState<String>,
    reload: MutableIntState,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { attestDobRequest(dob) }
        // Trigger a reload now that the attestation went through.
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
        // Rethrow cancellation so the coroutine stops instead of being reported as a failed
        // attestation.
        if (e is CancellationException) throw e
        failed.value = true
    } finally {
        // Reached after success, a handled failure and cancellation alike.
        busy.value = false
    }
}
