package com.fenvitec.app

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * My account: profile (photo, display name, username, gender), the mascot style, the invite ID,
 * language, ads choices, support, the owner dashboard for the owner, delete account and sign out.
 */
@Composable
fun AccountScreen(ar: Boolean, onLang: (Boolean) -> Unit, onSignedOut: () -> Unit) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val myId = Supa.session?.userId ?: ""
    var display by remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val exists = remember { mutableStateOf(false) }
    val handle = remember { mutableStateOf("") }
    val savedHandle = remember { mutableStateOf("") }
    // A cropped photo waiting for Save, which uploads it before the name.
    val draftAvatar = remember { mutableStateOf<ByteArray?>(null) }
    val photoBusy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // null (unchanged or blank) | "checking" | "free" | "taken"
    var handleState by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    var owner by remember { mutableStateOf(false) }
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // null = this screen, or "support" / "admin"
    var sub by remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) cropUri = uri }

    LaunchedEffect(myId) {
        try {
            val p = Api.myProfile()
            display = p.displayName; gender.value = p.gender; exists.value = p.exists
            handle.value = p.username; savedHandle.value = p.username
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            message.value = failureText(e, s)
        }
        // The dashboard entry shows only when the server says this account is the owner.
        owner = try { Api.isOwner() } catch (e: Exception) { if (e is CancellationException) throw e; false }
    }
    // Availability of a changed username, checked once typing pauses.
    LaunchedEffect(handle.value) {
        val h = handle.value.trim()
        if (h.isEmpty() || h == savedHandle.value) { handleState = null; return@LaunchedEffect }
        handleState = "checking"
        delay(TestFlags.searchDebounceMs)
        handleState = try { if (Api.usernameAvailable(h)) "free" else "taken" } catch (e: Exception) { if (e is CancellationException) throw e; null }
    }

    cropUri?.let { uri ->
        AvatarCropScreen(uri, onCancel = { cropUri = null }, onConfirm = { draftAvatar.value = it; cropUri = null })
        return
    }
    when (sub) {
        "support" -> { SupportScreen(onBack = { sub = null }); return }
        "admin" -> { AdminScreen(onBack = { sub = null }); return }
    }
    val signOut = { Supa.signOut(); AvatarCache.reset(); onSignedOut() }
    Column(
        Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(s.profileTitle, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The label names the language the user is not currently seeing.
            Text(
                if (ar) "English" else "العربية", color = TayfColors.blue, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onLang(!ar) }.padding(8.dp).testTag("account-lang")
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val draft = draftAvatar.value
            val preview = remember(draft) { draft?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
            if (preview != null) {
                Image(preview, null, Modifier.size(72.dp).clip(CircleShape).testTag("account-draft-photo"), contentScale = ContentScale.Crop)
            } else AvatarBox(myId, 72.dp, 34.dp)
            Spacer(Modifier.width(12.dp))
            TextButton(onClick = { pick.launch("image/*") }, enabled = !photoBusy.value, modifier = Modifier.testTag("account-photo")) {
                Text(s.changePhoto, color = TayfColors.blue)
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = display, onValueChange = { display = it }, label = { Text(s.displayNameLabel) },
            singleLine = true, modifier = Modifier.fillMaxWidth().testTag("account-name"),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = handle.value, onValueChange = { handle.value = it }, label = { Text(s.usernameLabel) },
            singleLine = true, modifier = Modifier.fillMaxWidth().testTag("account-username"),
        )
        Text(
            when (handleState) { "checking" -> s.handleChecking; "free" -> s.handleFree; "taken" -> s.handleTaken; else -> s.usernameRules },
            color = if (handleState == "taken") Color(0xFFE57373) else TayfColors.muted, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Text(s.genderLabel, color = TayfColors.white)
        Row {
            listOf("male" to s.male, "female" to s.female).forEach { (v, label) ->
                val on = gender.value == v
                Text(
                    label, color = if (on) Color.Black else TayfColors.white,
                    modifier = Modifier.padding(top = 6.dp, end = 8.dp).clip(RoundedCornerShape(20.dp))
                        .background(if (on) TayfColors.white else TayfColors.panel).clickable { gender.value = v }
                        .padding(horizontal = 18.dp, vertical = 8.dp).testTag("gender-$v"),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = {
                // A gender is required before anything is saved.
                if (gender.value.isBlank()) { message.value = s.pickGender; return@Button }
                busy.value = true; message.value = ""
                scope.launch { accountSaveAction(display, s, draftAvatar, myId, photoBusy, message, busy, gender, exists, handle, savedHandle) }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(46.dp).testTag("account-save"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TayfColors.white, contentColor = Color.Black),
        ) { Text(if (busy.value) s.saving else s.save, color = Color.Black, fontWeight = FontWeight.Bold) }
        if (message.value.isNotEmpty()) {
            Text(message.value, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }

        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TayfoMark(48.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(s.characterTitle, color = TayfColors.white, fontWeight = FontWeight.Bold)
                Text(s.characterNote, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            MascotStyles.all.forEach { st ->
                val shape = RoundedCornerShape(16.dp)
                Image(
                    painterResource(st.res), if (ar) st.nameAR else st.nameEN,
                    Modifier.padding(end = 8.dp).size(64.dp).clip(shape)
                        .border(if (MascotStyles.current().number == st.number) 2.dp else 0.dp, TayfColors.blue, shape)
                        .clickable { MascotStyles.select(ctx, st.number) }.testTag("mascot-${st.number}"),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(s.inviteIdTitle, color = TayfColors.white, fontWeight = FontWeight.Bold)
        Text(s.inviteIdNote, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall)
        Text(myId, color = TayfColors.white, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 6.dp).testTag("invite-id"))
        TextButton(onClick = { clipboard.setText(AnnotatedString(myId)); copied = true }, modifier = Modifier.testTag("copy-id")) {
            Text(s.copyId, color = TayfColors.blue)
        }
        if (copied) Text(s.idCopied, color = TayfColors.muted, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(16.dp))
        AdChoicesRow(ar)
        // The ad consent form's privacy options, when the consent service asks for an entry point.
        if (Ads.umpPrivacyOptionsRequired(ctx)) {
            TextButton(onClick = { (ctx as? Activity)?.let { Ads.showPrivacyOptions(it) } }, modifier = Modifier.testTag("account-privacy-options")) {
                Text(s.legalPrivacy, color = TayfColors.blue)
            }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { sub = "support" }, modifier = Modifier.fillMaxWidth().testTag("account-support")) {
            Text(s.supportCta, color = TayfColors.blue)
        }
        if (owner) {
            TextButton(onClick = { sub = "admin" }, modifier = Modifier.fillMaxWidth().testTag("account-admin")) {
                Text(s.ownerDashboard, color = TayfColors.blue)
            }
        }
        DeleteAccountSection(ar, onDeleted = signOut)
        TextButton(onClick = signOut, modifier = Modifier.fillMaxWidth().testTag("account-signout")) {
            Text(s.signOut, color = TayfColors.muted)
        }
    }
}
