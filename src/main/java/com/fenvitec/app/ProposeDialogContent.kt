/*
 * Draws the propose button of an outing form whose fields live in the shared state holders. A
 * click checks the fields and either sets error or starts a coroutine in scope that sends the
 * outing with Api.proposeOuting. The busy state disables the button while the request runs, and
 * onDone runs only after the request succeeds.
 */
package com.fenvitec.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProposeDialogContent(
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val s: Strings,
    private val hour: MutableState<String>,
    private val people: MutableState<String>,
    private val budget: MutableState<String>,
    private val dayOffset: MutableIntState,
    private val title: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val section: MutableState<String>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The handler is keyed only on scope, onDone and s, yet it reads the states at click time,
        // so it always sees the current field values.
        val onClick: () -> Unit = remember(scope, onDone, s) {
            {
                val h = hour.value.toIntOrNull()
                val p = people.value.toIntOrNull()
                val bTxt = budget.value.trim()
                // A blank budget means no budget and passes as null, while non-numeric text also
                // gives null but is rejected below.
                val b = if (bTxt.isEmpty()) null else bTxt.toIntOrNull()
                // start stays null when hour isn't an integer, for example "ab"; dayOffset must be
                // a valid index into dayChips().
                val start = h?.let { CairoTime.buildStart(CairoTime.dayChips()[dayOffset.intValue], it) }
                // People must be between 2 and 100, so "1" fails and "100" passes; budget "-5" or
                // "x" fails, while an empty budget passes.
                if (title.value.isBlank() || start == null || p == null || p < 2 || p > 100 || (bTxt.isNotEmpty() && (b == null || b < 0))) {
                    error.value = "!"
                } else {
                    // busy is cleared only in the failure branches; after success it stays true
                    // and onDone takes over.
                    busy.value = true
                    scope.launch {
                        try {
                            Api.proposeOuting(
                                title.value, section.value,
                                b?.toDouble(), start.toOffsetDateTime().toString(), p
                            )
                            onDone()
                        } catch (e: NetworkException) {
                            error.value = s.noConnection
                            busy.value = false
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the coroutine stops normally instead of
                            // showing an error.
                            if (e is CancellationException) throw e
                            // The server text is cut to 120 characters to keep the error message
                            // short.
                            error.value = serverMessage(e).take(120)
                            busy.value = false
                        }
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = !busy.value
        ) {
            Text(
                s.propose,
                color = if (glassOn) Color(0xFF8F9BFF) else TayfColors.blue,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
