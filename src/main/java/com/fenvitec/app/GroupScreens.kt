/*
 * Builds two Compose screens for group chats: a dialog that creates a group from a typed name, and
 * an info screen for a group or direct conversation. Each network call runs in a coroutine from
 * rememberCoroutineScope, so leaving the composition cancels it; a busy flag disables the trigger
 * while a call is in flight. The info screen loads members once per group id and drives three
 * overlay dialogs from its own state: a member profile while viewing is set, a QR invite while
 * inviteToken is set, and a rename form while renaming is true. Failures from these calls land in
 * one shared error line rather than per-action messages.
 */
package com.fenvitec.app

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Dialog for creating a new group. */
@Composable
fun CreateGroupDialog(onClose: () -> Unit, onDone: () -> Unit) {
    // The dialog keeps its own name, busy and error state; the parent only learns of the result
    // through onDone, and closing is left to the parent.
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                enabled = !busy && name.isNotBlank(),
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // onDone runs only if createGroup returns without throwing; on failure
                            // the dialog stays open with the message below the field.
                            Api.createGroup(name)
                            onDone()
                        } catch (e: Exception) {
                            // This CancellationException is the type coroutine cancellation uses
                            // on the JVM, so rethrowing it lets a cancelled call end quietly
                            // instead of being shown as an error.
                            if (e is CancellationException) throw e
                            error = e.message
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button is
                            // re-enabled whatever the outcome.
                            busy = false
                        }
                    }
                },
            ) { Text(if (s.ar) "تم" else "Create") }
        },
        dismissButton = { TextButton(onClose) { Text(if (LocalStrings.current.ar) "إلغاء" else "Cancel") } },
        title = { Text(if (s.ar) "جروب جديد" else "New group", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    textStyle = MaterialTheme.typography.bodyLarge,
                    placeholder = { Text(if (s.ar) "اسم الجروب" else "Group name") },
                    singleLine = true, shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = TayfColors.bg, unfocusedContainerColor = TayfColors.bg,
                        focusedBorderColor = TayfColors.blue, unfocusedBorderColor = TayfColors.line,
                        cursorColor = TayfColors.blue,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error stays visible while the user edits the name; it is replaced only by
                // the next failure.
                error?.let { Spacer(Modifier.height(6.dp)); Text(it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium) }
            }
        },
        containerColor = TayfColors.panel,
    )
}

/** Group info / DM profile screen: avatar, name with rename (owner), members and, for the owner,
 *  the invite link. */
@Composable
fun GroupInfoScreen(initialGroup: Group, onBack: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Group, invite token, invite busy flag and error are held as MutableState objects as well as
    // delegated vars, so regenerateInviteLink can be handed the holders and write the same values
    // this screen reads.
    val groupState = remember { mutableStateOf(initialGroup) }
    var group by groupState
    var members by remember { mutableStateOf<List<MemberProfile>?>(null) }
    var viewing by remember { mutableStateOf<MemberProfile?>(null) } // member shown in the profile dialog
    var renaming by remember { mutableStateOf(false) }
    // Seeded from the initial group; the pencil tap re-seeds it from the current name each time
    // the rename dialog opens.
    var newName by remember { mutableStateOf(initialGroup.name) }
    val inviteTokenState = remember { mutableStateOf<String?>(null) }
    var inviteToken by inviteTokenState
    val inviteBusyState = remember { mutableStateOf(false) }
    var inviteBusy by inviteBusyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    // Compares the signed-in user with the group's ownerId and excludes kind "dm", so a direct
    // conversation never shows the rename pencil or the invite row even to its creator.
    val isOwner = Supa.session?.userId == group.ownerId && group.kind != "dm"
    // Keyed on group.id, so a rename (same id) does not reload members. A failed load becomes an
    // empty list, which stops the spinner, and shows why in the error line.
    LaunchedEffect(group.id) {
        try {
            // Stays null until this returns, and null is what shows the spinner and the "…" member
            // count.
            members = Api.memberProfiles(group.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            members = emptyList()
            error = failureText(e, s)
        }
    }

    Column(Modifier.fillMaxSize().background(TayfColors.bg).statusBarsPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            // The back glyph follows layout direction: "→" in RTL and "←" in LTR, so it always
            // points toward the leading edge.
            Text(if (rtl) "→" else "←", color = TayfColors.white, fontSize = 20.sp, modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(6.dp))
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (group.kind == "dm") {
                // In a DM the avatar is of the first member who is not the signed-in user; before
                // members load, or if none differs, AvatarBox gets null.
                val other = members?.firstOrNull { it.userId != Supa.session?.userId }
                AvatarBox(other?.userId, 84.dp, 40.dp)
            } else {
                Box(Modifier.size(84.dp).clip(CircleShape).background(TayfColors.line), contentAlignment = Alignment.Center) {
                    // take(1) gives the first character, or an empty string for an empty name, so
                    // the circle is never given a thrown error.
                    Text(group.name.take(1), color = TayfColors.white, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    group.name, style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                if (isOwner) {
                    // Shown only to the owner; it copies the current name into the field before
                    // opening, so an abandoned earlier edit is discarded.
                    Text("✎", color = TayfColors.muted, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 8.dp).clip(CircleShape).clickable { newName = group.name; renaming = true }.padding(4.dp))
                }
            }
            // Shows "…" while members is null; after a failed load the list is empty, so the count
            // reads 0.
            Text(
                if (group.kind == "dm") s.directConversation
                else if (s.ar) "${members?.size?.toString() ?: "…"} عضو"
                else "${members?.size?.toString() ?: "…"} members",
                color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(18.dp))

        // The member load, the invite fetch, the code reset and the rename all write to this one
        // message. It is not cleared by a later success.
        error?.let { Text(it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(8.dp)) }

        if (isOwner) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TayfColors.panel)
                    .border(1.dp, TayfColors.line, RoundedCornerShape(16.dp))
                    .clickable(enabled = !inviteBusy) {
                        inviteBusy = true
                        scope.launch {
                            // A successful fetch sets inviteToken, and that non-null value is what
                            // opens the QR dialog further down.
                            try { inviteToken = Api.createLinkInvite(group.id) }
                            catch (e: Exception) { if (e is CancellationException) throw e; error = e.message }
                            finally { inviteBusy = false }
                        }
                    }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The link glyph switches to "…" while a request is pending, the only progress
                // hint for this row.
                Text(if (inviteBusy) "…" else "🔗", fontSize = 16.sp, modifier = Modifier.padding(6.dp))
                Spacer(Modifier.weight(1f))
                Text(
                    if (s.ar) "لينك دعوة" else "Invite link",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // Members.
        Text(if (s.ar) "الأعضاء" else "Members", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // Copied into a local val so the null check smart-casts; members itself is a delegated var
        // and cannot be smart-cast.
        val list = members
        if (list == null) {
            CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), color = TayfColors.blue, strokeWidth = 2.dp)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by userId, so Compose keeps each row's state across reloads; the
                // keys must be unique, so each user must appear once in the list.
                items(list, key = { it.userId }) { m ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { viewing = m },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarBox(m.userId, 40.dp, 16.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(m.displayName ?: s.memberFallback, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                        // The admin label follows the same rule as isOwner: the owner is marked
                        // only in non-DM groups.
                        if (group.kind != "dm" && m.userId == group.ownerId) {
                            Text(s.groupAdmin, color = TayfColors.blue, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }

        // The dialog is open exactly while viewing holds a member; it has no buttons, so
        // dismissing it is the only way to close it.
        viewing?.let { member ->
            val self = member.userId == Supa.session?.userId
            val owner = group.kind != "dm" && member.userId == group.ownerId
            AlertDialog(onDismissRequest = { viewing = null }, confirmButton = {}, text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The member's first initial is passed to AvatarBox as its trailing content
                    // lambda; an absent displayName yields an empty string.
                    AvatarBox(member.userId, 72.dp, 32.dp) {
                        Text(member.displayName.orEmpty().take(1), color = TayfColors.white, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                    // The signed-in user sees s.you for themselves; other members fall back to
                    // s.memberFallback when they have no display name.
                    val shown = if (self) s.you else member.displayName ?: s.memberFallback
                    Text(shown, textAlign = contentTextAlign(shown), style = MaterialTheme.typography.titleLarge)
                    member.username?.let { username ->
                        Spacer(Modifier.height(2.dp))
                        // The handle is forced left-to-right so that in an RTL layout the "@"
                        // stays in front of the username.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Text("@$username", color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    if (owner) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            s.groupAdmin, color = TayfColors.blue, style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(TayfColors.blue.copy(alpha = 0.15f))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }
            }, containerColor = TayfColors.panel)
        }

        // The QR dialog lives as long as inviteToken is non-null; the close glyph and an outside
        // dismiss both clear the token, and a later tap on the invite row fetches a fresh one.
        inviteToken?.let { token ->
            AlertDialog(onDismissRequest = { inviteToken = null }, confirmButton = {}, text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.fillMaxWidth()) {
                        Text("✕", color = TayfColors.muted, fontSize = 17.sp,
                            modifier = Modifier.align(Alignment.TopStart).clip(CircleShape).clickable { inviteToken = null }.padding(6.dp).testTag("qr-close"),
                            )
                    }
                    Box(Modifier.size(56.dp).clip(CircleShape).background(TayfColors.line), contentAlignment = Alignment.Center) {
                        Text(group.name.take(1), color = TayfColors.white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(group.name, style = MaterialTheme.typography.titleLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(s.tayfGroup, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // The join URL is built from the token and encoded during composition, so the
                    // bitmap is regenerated whenever this dialog recomposes, including after a
                    // reset replaces the token.
                    Image(
                        bitmap = QrInvite.bitmap(QrInvite.joinUrl(token)).asImageBitmap(),
                        contentDescription = "QR",
                        modifier = Modifier.size(280.dp).testTag("qr-image"),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(s.qrExplainer, color = TayfColors.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(TayfColors.blue)
                            .clickable {
                                // Shares the same join URL as plain text, so the QR code and the
                                // shared link always carry the same token.
                                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, QrInvite.joinUrl(token))
                                // If starting the chooser throws, the exception is swallowed apart
                                // from the cancellation check, and the tap simply does nothing.
                                try {
                                    context.startActivity(
                                        Intent.createChooser(intent, "${s.inviteToGroup} ${group.name}")
                                    )
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                }
                            }.padding(14.dp).testTag("qr-share"),
                        contentAlignment = Alignment.Center,
                    ) { Text(s.shareInvite, color = TayfColors.white, style = MaterialTheme.typography.bodyLarge) }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        s.resetCode, color = TayfColors.muted, style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .clickable(enabled = !inviteBusy) {
                                // Setting inviteBusy here disables both this reset text and the
                                // invite row on the screen behind until the flag is cleared.
                                inviteBusy = true
                                scope.launch {
                                    // The helper receives the current token and the four state
                                    // holders rather than their values, so it can replace the
                                    // token, group and error and manage the busy flag from inside
                                    // the coroutine.
                                    regenerateInviteLink(token, groupState, inviteTokenState, errorState, inviteBusyState)
                                }
                            }.padding(horizontal = 12.dp, vertical = 6.dp).testTag("qr-reset"),
                    )
                }
            }, containerColor = TayfColors.panel)
        }

        // The rename dialog shows only while renaming is true; Save is enabled for any non-blank
        // name, and there is no busy flag, so repeated taps can start overlapping rename calls.
        if (renaming) {
            AlertDialog(
                onDismissRequest = { renaming = false },
                confirmButton = {
                    TextButton(
                        enabled = newName.isNotBlank(),
                        onClick = {
                            scope.launch {
                                // The group is copied with the new name, which updates the
                                // title. The dialog closes only on success. On failure it
                                // stays open and the message appears on the screen behind it.
                                try { Api.renameGroup(group.id, newName); group = group.copy(name = newName.trim()); renaming = false }
                                catch (e: Exception) { if (e is CancellationException) throw e; error = e.message }
                            }
                        },
                    ) { Text(if (s.ar) "حفظ" else "Save") }
                },
                dismissButton = { TextButton({ renaming = false }) { Text(if (LocalStrings.current.ar) "إلغاء" else "Cancel") } },
                title = { Text(if (s.ar) "تغيير الاسم" else "Rename", style = MaterialTheme.typography.titleLarge) },
                text = {
                    OutlinedTextField(
                        newName, { newName = it },
                        textStyle = MaterialTheme.typography.bodyLarge,
                        singleLine = true, shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = TayfColors.bg, unfocusedContainerColor = TayfColors.bg,
                            focusedBorderColor = TayfColors.blue, unfocusedBorderColor = TayfColors.line,
                            cursorColor = TayfColors.blue,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                containerColor = TayfColors.panel,
            )
        }
    }
}
