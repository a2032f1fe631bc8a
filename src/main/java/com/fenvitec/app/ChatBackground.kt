package com.fenvitec.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

// The per-chat backdrop: the stored image plus a dim scrim for text contrast.
// Reloaded whenever the chat id or ChatBg.version changes.
@Composable
fun rememberChatBg(gid: String): ChatBgData? {
    val ctx = LocalContext.current
    // Reading version here subscribes this composable to it, so a bump from store, reset or
    // clearAll changes the remember key and forces a fresh load.
    val v = ChatBg.version
    return remember(gid, v) { ChatBg.load(ctx, gid) }
}

@Composable
fun ChatBgImage(bg: ChatBgData, modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier.testTag("chat-bg-image")) {
        // Crop fills the box at the image's aspect ratio and trims the overflow rather than
        // letterboxing.
        Image(bg.bitmap.asImageBitmap(), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // scrim so message text stays legible regardless of the picture
        Canvas(Modifier.fillMaxSize()) { drawRect(Color.Black.copy(alpha = 0.38f)) }
    }
}
