package com.fenvitec.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun accountSaveAction(
  display: String,
  strings: Strings,
  draftAvatar: MutableState<ByteArray?>,
  myId: String,
  photoBusy: MutableState<Boolean>,
  message: MutableState<String>,
  busy: MutableState<Boolean>,
  gender: MutableState<String>,
  exists: MutableState<Boolean>,
  handle: MutableState<String>,
  savedHandle: MutableState<String>,
)
{
  try {   // save the profile photo, if a new one was picked
    draftAvatar.value?.let { bytes ->
      photoBusy.value = true
      try {
        Api.uploadAvatar(myId, bytes)
        AvatarCache.map[myId] = bytes   // replace the cached avatar in place
        // Cleared only after a successful upload, so a failed save keeps the picked photo for a
        // retry.
        draftAvatar.value = null
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        message.value = strings.photoSaveFailed   // stop here; the name is not saved
        busy.value = false
        photoBusy.value = false
        // This return skips the final busy reset, so both flags are cleared just above.
        return
      }
      photoBusy.value = false
    }
    Api.saveDisplayName(display, gender.value, exists.value)
    exists.value = true   // now saved
    val newHandle = handle.value.trim()   // if the @name changed, save it server-side
    // Blank handles are never sent, and an unchanged one is not sent again.
    if (newHandle.isNotEmpty() && newHandle != savedHandle.value) {
      var nameNote = strings.nameSaved
      try {
        Api.setUsername(newHandle)
        savedHandle.value = newHandle
      } catch (e: ApiException) {
        // The display name is already saved at this point; only the handle note depends on the
        // server message.
        nameNote =
          when {
            "username taken" in (e.message
              ?: "") -> strings.nameSavedTaken
            "username invalid" in (e.message ?: "") -> strings.nameSavedInvalid
            else -> strings.saveFailed
          }
      }
      message.value = nameNote
    } else message.value = strings.nameSaved
  } catch (e: NetworkException) {
    message.value = strings.noConnection
  } catch (e: Exception) {   // cancellation is re-thrown, not reported as a failure
    if (e is CancellationException) throw e
    message.value = strings.saveFailed
  }
  // Not reached when cancellation is re-thrown.
  busy.value = false
}
