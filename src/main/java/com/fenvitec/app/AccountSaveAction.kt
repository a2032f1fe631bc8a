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
    draftAvatarValue(draftAvatar)?.let { bytes ->
      setPhotoBusy(photoBusy, true)
      try {
        Api.uploadAvatar(myId, bytes)
        com.fenvitec.app.AvatarCache.map[myId] =
          bytes   // replace the cached avatar in place
        // Cleared only after a successful upload, so a failed save keeps the picked photo for a
        // retry.
        setDraftAvatar(draftAvatar, null)
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        setMessage(message,
          strings.photoSaveFailed)   // stop here; the name is not saved
        setBusy(busy, false)
        setPhotoBusy(photoBusy, false)
        // This return skips the final busy reset, so both flags are cleared just above.
        return
      }
      setPhotoBusy(photoBusy, false)
    }
    Api.saveDisplayName(display, genderValue(gender), existsValue(exists))
    setExists(exists, true)   // now saved
    val newHandle = handleValue(handle).trim()   // if the @name changed, save it server-side
    // Blank handles are never sent, and an unchanged one is not sent again.
    if (newHandle.isNotEmpty() && newHandle != savedHandleValue(savedHandle)) {
      var nameNote = strings.nameSaved
      try {
        Api.setUsername(newHandle)
        setSavedHandle(savedHandle, newHandle)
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
      setMessage(message, nameNote)
    } else setMessage(message,
      strings.nameSaved)
  } catch (e: NetworkException) {
    setMessage(message, strings.noConnection)
  } catch (e: Exception) {   // cancellation is re-thrown, not reported as a failure
    if (e is CancellationException) throw e
    setMessage(message, strings.saveFailed)
  }
  // Not reached when cancellation is re-thrown.
  setBusy(busy, false)
}
