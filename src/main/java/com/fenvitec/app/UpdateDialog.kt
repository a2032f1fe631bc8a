/*
 * Shows an update prompt whenever UpdateCheck.available holds an update, with text picked by the
 * arabic flag. A required update cannot be dismissed: the Later button is removed and back or
 * outside taps do nothing. Otherwise both of those snooze this offer through UpdateCheck.snooze.
 * The confirm button hands the update to UpdateCheck.open.
 */
package com.fenvitec.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun UpdateDialog(arabic: Boolean, ctx: Context) {
    // Draws nothing when no update is pending, so the dialog can sit in the tree unconditionally.
    val info = UpdateCheck.available ?: return
    val s = Strings(arabic)
    // Computed from the offered update and the installed version code, and decides every dismiss
    // path below.
    val mustUpdate = UpdateCheck.isRequired(info, UpdateCheck.currentCode(ctx))
    val notes = if (arabic) info.notesAr else info.notesEn
    AlertDialog(
        onDismissRequest = { if (!mustUpdate) UpdateCheck.snooze(ctx, info) },
        containerColor = TayfColors.panel,
        title = {
            Text(s.updateTitle, color = TayfColors.white, style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column {
                // Uses the numeric version code when the version name is blank.
                Text(
                    s.updateBody(info.versionName.ifBlank { info.versionCode.toString() }),
                    color = TayfColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Blank notes skip the spacer too, so no empty gap appears.
                if (notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(notes, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { UpdateCheck.open(ctx, info) }) {
                Text(s.updateNow, color = TayfColors.blue)
            }
        },
        dismissButton = if (mustUpdate) {
            // Passing null drops the dismiss button entirely for required updates.
            null
        } else {
            {
                TextButton(onClick = { UpdateCheck.snooze(ctx, info) }) {
                    Text(s.updateLater, color = TayfColors.muted)
                }
            }
        },
    )
}
