/*
 * Renders the delete-account dialog's Cancel button, sharing the open and busy flags with the
 * confirm button.
 */
package com.fenvitec.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountCancelContent(
    private val busy: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val ar: Boolean
) {
    @Composable
    operator fun invoke() {
                    // Setting open to false closes the dialog, and busy stops it from closing
                    // while a request runs.
                    TextButton(onClick = { open.value = false }, enabled = !busy.value) {
                        Text(localized(ar, "Cancel", "إلغاء"))
                    }
    }
}
