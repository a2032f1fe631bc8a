/*
 * Renders the sign-in screen as one scrolling column: a language switch, the brand mark and
 * concept copy, an optional Google error, the Google button and a collapsible email and password
 * form. Google sign-in leaves the app through a view intent, while the email actions run
 * LoginScreenLogin or LoginScreenSignup in a coroutine tied to this composition. The fields and
 * the error, busy and signedUp flags are remembered state shared between the buttons and those
 * runners. A button sets busy and clears the notes before it launches, and the runner writes its
 * outcome back into the states it was handed.
 */
package com.fenvitec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Sign-in screen: Google first, email and password behind a toggle. [authError] is the reason a
 * Google sign-in failed ("net" for no connection); [onSuccess] runs once a login went through.
 */
@Composable
fun LoginScreen(onSuccess: () -> Unit, authError: String?, ar: Boolean, onLang: (Boolean) -> Unit) {
    // The strings follow the current language and change when onLang switches it.
    val s = LocalStrings.current
    val ctx = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition, so a login or
    // sign-up still running stops with it.
    val scope = rememberCoroutineScope()
    // These states use remember, not rememberSaveable. The form toggle, the typed email and the
    // password reset when the activity is recreated, for example on rotation.
    val showEmail = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // While busy is set, both fields and both action buttons are disabled until the runner clears
    // it.
    val busy = remember { mutableStateOf(false) }
    // Set after a sign-up went through: the account is confirmed by email, then logged in.
    val signedUp = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 16.dp)
    ) {
        // The label names the language the user is not currently seeing.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Tapping passes the opposite of ar to onLang; this screen keeps no language state of
            // its own.
            Text(
                if (ar) "English" else "العربية",
                color = TayfColors.blue, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onLang(!ar) }.padding(8.dp).testTag("login-lang")
            )
        }
        TayfoMark(72.dp)
        Spacer(Modifier.height(12.dp))
        Text(s.conceptTag, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
        Text(s.conceptH1, color = TayfColors.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(s.conceptCopy1, color = TayfColors.muted, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(20.dp))
        // A failed Google sign-in: the network code becomes the no-connection text.
        authError?.let {
            // Any value other than "net" is shown exactly as given.
            Text(if (it == "net") s.noConnection else it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))
        }
        // The sign-in page opens in the browser; its callback link comes back through GoogleCallback.
        Button(
            onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Supa.googleAuthUrl()))) } },
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("login-google"),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = TayfColors.white, contentColor = Color.Black),
        ) { Text(s.googleCta, color = Color.Black, fontWeight = FontWeight.Bold) }
        // The toggle only shows or hides the form. Typed values and notes stay in state while the
        // form is hidden.
        TextButton(onClick = { showEmail.value = !showEmail.value }, modifier = Modifier.fillMaxWidth().testTag("login-email-toggle")) {
            Text(if (showEmail.value) s.emailHide else s.emailCta, color = TayfColors.blue)
        }
        if (showEmail.value) {
            // The fields are disabled while busy, so the text can't change while a runner holding
            // these states is working.
            OutlinedTextField(
                value = email.value, onValueChange = { email.value = it }, label = { Text(s.email) },
                singleLine = true, enabled = !busy.value, modifier = Modifier.fillMaxWidth().testTag("login-email"),
            )
            Spacer(Modifier.height(8.dp))
            // PasswordVisualTransformation only masks what is shown; pass.value keeps the plain
            // text.
            OutlinedTextField(
                value = pass.value, onValueChange = { pass.value = it }, label = { Text(s.password) },
                singleLine = true, enabled = !busy.value, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().testTag("login-password"),
            )
            // The error and check-email notes sit inside the form, so collapsing the form hides
            // them too.
            error.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium) }
            // Only the sign-up runner is handed signedUp, and both actions clear it before they
            // start.
            if (signedUp.value) { Spacer(Modifier.height(8.dp)); Text(s.checkEmail, color = TayfColors.blue, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(14.dp))
            // Each action starts from a clean note and clears busy itself when it ends.
            Button(
                onClick = {
                    busy.value = true; error.value = null; signedUp.value = false
                    scope.launch { LoginScreenLogin(onSuccess, s, email, pass, error, busy).run() }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("login-submit"),
                shape = RoundedCornerShape(14.dp),
            ) { Text(s.login, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(8.dp))
            // Sign-up is not handed onSuccess, so it can't leave this screen. Only the login
            // runner can call onSuccess.
            OutlinedButton(
                onClick = {
                    busy.value = true; error.value = null; signedUp.value = false
                    scope.launch { LoginScreenSignup(s, email, pass, signedUp, error, busy).run() }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("login-signup"),
                shape = RoundedCornerShape(14.dp),
            ) { Text(s.signup, color = TayfColors.white) }
        }
        // The footer closes the column whether the form is open or not.
        Spacer(Modifier.height(24.dp))
        Text(s.footerTag, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
