/*
 * Holds back the app's content until an account check and an age-eligibility check pass, with each
 * check result held as a Compose string state. GateScreen runs one effect keyed on the session
 * user id and an attempt counter. The effect calls gateNeeded on the IO dispatcher, then
 * Api.eligibilityState, and picks one of four gate values. "needed" shows ProfileGateScreen, whose
 * button bumps the counter so the check runs again. "attest" shows AttestScreen, which queries
 * eligibility itself and calls onEligible to open the gate. AttestScreen hands its raw
 * MutableState holders to attestDobSubmit so the launched submit can write back to them.
 */
package com.fenvitec.app

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Over-18 gate ─────────────────────────────────────────────────────────────
// Content renders only after the account check and the age eligibility check
// have passed; until then a progress, account or attestation screen is shown.
@Composable
fun GateScreen(ar: Boolean, onLang: (Boolean) -> Unit, onSignedOut: () -> Unit, content: @Composable () -> Unit) {
    val s = LocalStrings.current
    // "checking" | "needed" | "attest" | "open"
    var gate by remember { mutableStateOf("checking") }
    // Bumping this changes the effect key, which cancels any running check and starts a new one
    // for the same user.
    var attempt by remember { mutableIntStateOf(0) }
    // Read at composition; a null session skips every check and opens the gate.
    val uid = Supa.session?.userId

    // One check per (uid, attempt).
    LaunchedEffect(uid, attempt) {
        // With no user, or with the gate turned off in TestFlags, content shows at once and no
        // network call is made.
        if (uid == null || !TestFlags.gateEnabled) { gate = "open"; return@LaunchedEffect }
        // Reset on every run so a re-check shows the spinner instead of the previous screen.
        gate = "checking"
        // Any failure other than cancellation counts as not needed, so the flow goes on to
        // eligibility. Rethrowing cancellation stops a stale run from writing gate after uid or
        // attempt changes.
        val needed = try { withContext(Dispatchers.IO) { gateNeeded() } }
                     catch (e: Exception) { if (e is CancellationException) throw e; false }
        if (needed) { gate = "needed"; return@LaunchedEffect }
        // Called on the effect's own coroutine, with no dispatcher switch, unlike gateNeeded.
        val st = Api.eligibilityState()
        // Every state other than "eligible" goes to AttestScreen, including error or suspended
        // states; that screen queries again and shows the matching message.
        gate = if (st == "eligible") "open" else "attest"
    }

    // "open" and any unexpected value both fall to else and render content.
    when (gate) {
        "checking" -> Box(Modifier.fillMaxSize().background(TayfColors.bg), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = TayfColors.blue, strokeWidth = 2.dp)
                Spacer(Modifier.height(8.dp))
                Text(s.settingUp, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        "needed" -> ProfileGateScreen(ar, onLang, onSignedOut, onRecheck = { attempt += 1 })
        "attest" -> AttestScreen(onEligible = { gate = "open" })
        else -> content()
    }
}

// Shown while the account still needs attention: explains and re-checks.
@Composable
fun ProfileGateScreen(
    ar: Boolean,
    onLang: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
    onRecheck: () -> Unit,
) {
    val s = LocalStrings.current
    // The inner box's top and bottom padding keep the account screen clear of the header overlay
    // and the bottom button.
    Box(Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding(), contentAlignment = Alignment.TopStart) {
        // The account screen stays mounted between the header and the button.
        Box(Modifier.fillMaxSize().padding(top = 118.dp, bottom = 86.dp), contentAlignment = Alignment.TopStart) {
            AccountScreen(ar, onLang, onSignedOut)
        }
        // Opaque header overlay in the top band.
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).background(TayfColors.bg).padding(horizontal = 24.dp, vertical = 14.dp)) {
            Text(s.gateTitle, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(s.gateBody, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Only tells the parent to re-check; this screen runs no check of its own.
        Button(
            onClick = onRecheck,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp).fillMaxWidth().height(46.dp).testTag("gate-continue"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TayfColors.white, contentColor = Color.Black),
        ) { Text(s.gateContinue, color = Color.Black, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Collects a date of birth and an age attestation checkbox, and shows them only while the server's
 * eligibility state allows a submission.
 */
@Composable
fun AttestScreen(onEligible: () -> Unit) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // "loading" or the eligibility state reported by the server
    var status by remember { mutableStateOf("loading") }
    // Kept as a holder as well as a delegate so the same state object can be passed to
    // attestDobSubmit.
    val dobState = remember { mutableStateOf("") }
    var dob by dobState
    var checked by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    // Used as the effect key: each increment, whether from Retry or from the submit, queries
    // eligibility again.
    val retryState = remember { mutableIntStateOf(0) }
    var retry by retryState

    // Re-check eligibility (first open + a user Retry); advance once eligible.
    LaunchedEffect(retry) {
        // Hides the form and shows the spinner while each query runs.
        status = "loading"
        val st = Api.eligibilityState()
        status = st
        // In GateScreen this sets gate to "open", which removes this screen from composition and
        // cancels its effect.
        if (st == "eligible") onEligible()
    }
    Column(
        Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp)
    ) {
        Spacer(Modifier.height(40.dp))
        Text(s.ageTitle, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Text(s.ageNotice, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // "loading" and "error" are set here or by the server; "error" offers a retry, "suspended"
        // offers no action, and any other state shows the form.
        when (status) {
            "loading" -> CircularProgressIndicator(modifier = Modifier.size(28.dp), color = TayfColors.blue, strokeWidth = 2.dp)
            "error" -> {
                Text(s.ageStatusUnavailable, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { retry += 1 }) { Text(s.recheck, color = TayfColors.blue) }
            }
            "suspended" -> Text(s.ageSuspended, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium)
            else -> {
                Text(s.ageBody, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                Text(s.dobLabel, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                // Created on every composition. The picker opens on today's month and day, 25
                // years back.
                val cal = Calendar.getInstance()
                OutlinedButton(
                    onClick = {
                        DatePickerDialog(ctx, { _, y, m, d -> dob = "%04d-%02d-%02d".format(y, m + 1, d) },
                            cal.get(Calendar.YEAR) - 25, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("dob-pick"), enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                ) { Text(if (dob.isEmpty()) s.dobLabel else dob, color = TayfColors.white) }
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(enabled = !busy) { checked = !checked }.padding(vertical = 6.dp).testTag("attest-check"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { if (!busy) checked = it })
                    Spacer(Modifier.width(6.dp))
                    Text(s.ageAttest, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(16.dp))
                // Submit needs the box ticked and a date chosen, and no submit in flight.
                val canSubmit = !busy && checked && dob.isNotEmpty()
                Button(
                    onClick = {
                        if (!busy) {
                            // Clears the message from a previous failed attempt before the new one
                            // starts.
                            busy = true; failed = false
                            // attestDobSubmit gets the states. Bumping retry re-runs the
                            // eligibility check above, and the other two let it report failure and
                            // clear busy.
                            scope.launch { attestDobSubmit(dobState, retryState, failedState, busyState) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp).testTag("attest-submit"), enabled = canSubmit,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TayfColors.white, contentColor = Color.Black),
                ) { Text(if (busy) s.confirming else s.confirmAge, color = Color.Black, fontWeight = FontWeight.Bold) }
                // The failure message stays under the button until the next submit clears it.
                if (failed) { Spacer(Modifier.height(10.dp)); Text(s.attestFailed, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
