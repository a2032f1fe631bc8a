/*
 * Builds the chat background controls in Compose: a drawn picture icon button, and a dialog that
 * picks or clears background images through ChatBg. The two pick rows set forAll and then launch
 * the system photo picker. The picker callback reads forAll when the result comes back, so it
 * saves either for this gid or, with a null id, for the all-chats scope. A successful save or any
 * reset closes the dialog, and a failed save keeps it open with an error line.
 */
package com.fenvitec.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Round button with a drawn picture icon that opens the background sheet.
 */
@Composable
fun BgIconButton(onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the 36dp circle.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag("chat-bg-button"),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(20.dp)) {
            val w = size.width
            val h = size.height
            // All icon coordinates are fractions of the canvas size, so the drawing scales with
            // the 20dp box; the stroke is 9% of the width, about 1.8dp.
            val stroke = w * 0.09f
            // The frame spans from 12% to 88% of the height (0.12 + 0.76), leaving a margin above
            // and below.
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(0f, h * 0.12f),
                size = Size(w, h * 0.76f),
                cornerRadius = CornerRadius(w * 0.18f, w * 0.18f),
                style = Stroke(stroke),
            )
            // This is an open polyline drawn only as a stroke. It has a base at 78% of the height,
            // peaks at x 36% and x 72%, and a dip at x 56%.
            val mountain = Path().apply {
                moveTo(w * 0.08f, h * 0.78f)
                lineTo(w * 0.36f, h * 0.46f)
                lineTo(w * 0.56f, h * 0.66f)
                lineTo(w * 0.72f, h * 0.5f)
                lineTo(w * 0.94f, h * 0.78f)
            }
            drawPath(mountain, Color.White, style = Stroke(w * 0.08f))
            // The sun is a filled circle that sits above the second peak, at (72%, 30%).
            drawCircle(Color.White, radius = w * 0.08f, center = Offset(w * 0.72f, h * 0.3f))
        }
    }
}

/**
 * Dialog for picking or resetting the chat background, either for this chat or for all chats.
 */
@Composable
fun ChatBgSheet(gid: String, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    // This is set when ChatBg.save returns false; the dialog then stays open and shows the error
    // text below the rows.
    var failed by remember { mutableStateOf(false) }
    // Which scope the next pick applies to — chosen by the button pressed.
    var forAll by remember { mutableStateOf(false) }

    // The picker returns a null uri when the user backs out, and then nothing is saved or changed.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // forAll is read here, after the picker returns, so it holds whichever scope the
            // pressed row set just before launch.
            if (ChatBg.save(ctx, uri, if (forAll) null else gid)) onDismiss()
            else failed = true
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(TayfColors.panel)
                .border(1.dp, TayfColors.line, RoundedCornerShape(20.dp))
                .padding(16.dp)
                .testTag("chat-bg-sheet"),
        ) {
            Text(s.chatBgTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = TayfColors.white)
            Spacer(Modifier.height(4.dp))
            Text(s.chatBgNote, style = MaterialTheme.typography.labelSmall, color = TayfColors.muted)
            Spacer(Modifier.height(12.dp))

            // This chat.
            BgRow(s.chatBgThisChat, "chat-bg-pick-chat") {
                // This must be assigned before launch, because the result callback reads it to
                // pick the target id.
                forAll = false
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // All chats.
            BgRow(s.chatBgAllChats, "chat-bg-pick-all") {
                forAll = true
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // Remove this chat's own image.
            if (ChatBg.hasOwn(ctx, gid)) {
                BgRow(s.chatBgResetChat, "chat-bg-reset-chat") {
                    ChatBg.reset(ctx, gid)
                    onDismiss()
                }
            }
            // Both the shared image (null id) and this chat's own image are cleared, so neither
            // remains to show for this chat.
            BgRow(s.chatBgResetAll, "chat-bg-reset-all") {
                ChatBg.reset(ctx, null)
                ChatBg.reset(ctx, gid)
                onDismiss()
            }

            if (failed) {
                Text(s.chatBgFailed, style = MaterialTheme.typography.bodyMedium, color = Color(0xFFE57373))
            }
        }
    }
}

/**
 * A full-width rounded row; clip comes before background and clickable so the fill and ripple
 * share the corners, and padding comes after clickable so the padded area is touchable. The
 * trailing spacer separates stacked rows.
 */
@Composable
private fun BgRow(label: String, tag: String, onClick: () -> Unit) {
    Text(
        label,
        style = MaterialTheme.typography.bodyMedium,
        color = TayfColors.white,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TayfColors.bg)
            .clickable(onClick = onClick)
            .padding(14.dp)
            .testTag(tag),
    )
    Spacer(Modifier.height(8.dp))
}
