package com.fenvitec.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Shared avatar image bytes, observable by Compose. reset() clears them. */
object AvatarCache {
    /**
     * Changes to an entry recompose the composables that read that key.
     */
    val map = mutableStateMapOf<String, ByteArray?>()
    fun reset() = map.clear()
}
