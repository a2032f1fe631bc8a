/*
 * Reads every color from one Compose state holder, so a single set call swaps the whole palette at
 * once.
 */
package com.fenvitec.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Runtime-swappable palette backed by Compose state, so reads inside composables
 * recompose when the theme changes.
 */
object TayfColors {
    private val state: MutableState<ThemeTokens> = mutableStateOf(ThemeTokens.DEFAULT)
    val tokens: ThemeTokens get() = state.value
    fun set(t: ThemeTokens) { state.value = t }

    val bg: Color get() = state.value.bg
    val panel: Color get() = state.value.panel
    val line: Color get() = state.value.line
    val muted: Color get() = state.value.muted
    /**
     * blue and white map to the accent and text tokens, so they change with the theme.
     */
    val blue: Color get() = state.value.accent
    val white: Color get() = state.value.text
    val bubbleMe: Color get() = state.value.bubbleMe
    val bubbleThem: Color get() = state.value.bubbleThem
    /**
     * Tabs 0 and 1 get their own colors; any other index, negatives included, gets the account
     * color.
     */
    fun navColor(tab: Int): Color = when (tab) {
        0 -> state.value.navDiscover
        1 -> state.value.navChat
        else -> state.value.navAccount
    }
}
