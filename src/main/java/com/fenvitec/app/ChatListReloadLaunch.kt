/*
 * Suspending wrapper that passes the chat list's group, preview and error states to reload.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState

internal suspend fun reloadChatList(
    groups: MutableState<List<Group>?>,
    previews: MutableState<Map<String, Message>>,
    err: MutableState<Boolean>,
) {
    reload(groups, previews, err)
}
