package com.fenvitec.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The signed-in home: the active tab's screen above the liquid bottom navigation, over the
 * season backdrop. Tab order follows TayfColors.navColor: 0 Discover, 1 Chat, then For You and
 * the account.
 */
@Composable
fun HomeScreen(ar: Boolean, onLang: (Boolean) -> Unit, onSignedOut: () -> Unit) {
    val s = LocalStrings.current
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val labels = listOf(s.discover, s.chat, s.forYou, s.account)
    val icons = listOf(R.drawable.ic_nav_discover, R.drawable.ic_nav_chat, R.drawable.ic_nav_foryou, R.drawable.ic_nav_account)
    Box(Modifier.fillMaxSize()) {
        // The glow draws only without a season, the season's backdrop and header art only with one.
        DefaultGlow()
        SeasonBackdrop()
        SeasonTopDecor()
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    0 -> DiscoverScreen()
                    1 -> ChatsScreen()
                    2 -> ForYouScreen()
                    else -> AccountScreen(ar, onLang, onSignedOut = onSignedOut)
                }
            }
            Box(Modifier.navigationBarsPadding()) {
                LiquidBottomNav(tab, labels, icons, labels.indices.map { TayfColors.navColor(it) }) { tab = it }
            }
        }
    }
}
