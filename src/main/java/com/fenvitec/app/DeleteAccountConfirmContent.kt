/*
 * Sends the account deletion request when the user confirms, and turns its outcome into dialog
 * state. A click sets busy, clears msg and starts a coroutine on the given scope that calls
 * Api.deleteAccount. Success closes the dialog and calls onDeleted; every failure writes a
 * localized message into msg. busy is shared with the Cancel button, so a running request can't be
 * dismissed or started a second time.
 */
package com.fenvitec.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the delete-account dialog; enabled only once the
// confirmation word has been typed and no request is running.
internal class DeleteAccountConfirmContent(
    private val word: String,
    private val scope: CoroutineScope,
    private val onDeleted: () -> Unit,
    private val ar: Boolean,
    private val busy: MutableState<Boolean>,
    private val typed: MutableState<String>,
    private val msg: MutableState<String?>,
    private val open: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
                    // busy goes true before the launch, so the button disables at once. The enable
                    // check trims and ignores case, so typed "  delete " matches a word of
                    // "DELETE".
                    TextButton(
                        onClick = {
                            busy.value = true
                            msg.value = null
                            scope.launch {
                                try {
                                    // Only the exact string "deleted" counts as success; any other
                                    // returned value shows the not-completed message and leaves
                                    // the dialog open.
                                    when (Api.deleteAccount()) {
                                        "deleted" -> {
                                            // The dialog closes before onDeleted runs, so the
                                            // caller reacts with the dialog already dismissed.
                                            open.value = false
                                            onDeleted()
                                        }
                                        else -> msg.value =
                                            localized(ar,
                                                "Deletion did not complete. Nothing was removed on this phone.",
                                                "الحذف ماكملش. مفيش حاجة اتمسحت من موبايلك.")
                                    }
                                } catch (e: NetworkException) {
                                    // Caught before the generic handler, so a lost connection gets
                                    // its own message.
                                    msg.value = localized(ar,
                                        "No connection. Nothing was deleted.",
                                        "مفيش اتصال. مفيش حاجة اتحذفت.")
                                } catch (e: Exception) {
                                    // Rethrowing stops a coroutine cancellation from being shown
                                    // as a deletion error; it also skips the busy reset below.
                                    if (e is CancellationException) throw e
                                    val raw = e.message.orEmpty()
                                    // Checks run in order, so a message holding both codes shows
                                    // the deletion_paused text. A null message becomes empty and
                                    // falls through to the generic text.
                                    msg.value = when {
                                        // Server error codes arrive inside the exception message.
                                        "deletion_paused" in raw ->
                                            localized(ar,
                                                "Account deletion is not switched on yet on our servers. Nothing was deleted. Please contact support from Account > Support and we will delete your data on request.",
                                                "حذف الحساب لسه مش متفعّل على السيرفر. مفيش حاجة اتحذفت. كلّم الدعم من الحساب > الدعم وهنحذف بياناتك بناءً على طلبك.")
                                        "delete_blocked" in raw ->
                                            localized(ar,
                                                "You still own a group or outing with other people in it. Remove them or hand it over, then try again.",
                                                "لسه عندك مجموعة أو خروجة فيها ناس. شيلهم أو سلّمها وجرّب تاني.")
                                        else ->
                                            localized(ar,
                                                "Could not delete the account. Nothing was deleted. Try again later.",
                                                "ماقدرناش نحذف الحساب. مفيش حاجة اتحذفت. جرّب بعدين.")
                                    }
                                }
                                // Reached after success and after every handled failure, and it
                                // re-enables both buttons.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value &&
                            typed.value.trim().equals(word, ignoreCase = true)
                    ) {
                        // The label switches to the in-progress text while busy is true.
                        Text(
                            if (busy.value) localized(ar, "Deleting...", "بيتحذف...")
                            else localized(ar, "Delete forever", "احذف نهائياً"),
                            color = Color(0xFFFF6B6B)
                        )
                    }
    }
}
