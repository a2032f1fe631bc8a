/*
 * Passes the group, preview and error states, in that order, straight to reload.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState

internal suspend fun chatListLoad(
  groups: MutableState<List<Group>?>,
  previews: MutableState<Map<String, Message>>,
  err: MutableState<Boolean>,
)
{
  reload(groups, previews, err)
}
