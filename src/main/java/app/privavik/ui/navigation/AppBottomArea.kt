/*
 * Draws the bottom area of tab destinations: a banner ad, then one BottomItem per tab laid out by
 * the center bar or the plain bar. Non-tab destinations get nothing.
 */
package app.privavik.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController

/**
 * The bottom area of tab destinations: an ad banner above either the center bottom bar
 * (when [miniOn]) or the plain bottom bar.
 */
@Composable
internal fun AppBottomArea(
    isTab: Boolean,
    tabs: List<Tab>,
    miniOn: Boolean,
    dest: androidx.navigation.NavDestination?,
    nav: NavHostController,
    activeDownloads: State<Int>,
) {
    // Returning before the Column means non-tab screens show neither the banner nor any bar.
    if (!isTab) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        app.privavik.ui.components.BannerAd()
        val items = tabs.map { tab ->
            val label = stringResource(tab.label)
            val icon = tab.icon
            val selectedIcon = tab.selectedIcon
            // The tab is selected when any destination in the current hierarchy has the tab's
            // route class; a null destination gives null, so the == true check makes it false.
            val selected = dest?.hierarchy?.any { it.hasRoute(tab.cls) } == true
            // Only the downloads tab shows the active download count.
            val count = if (tab.route == DownloadsRoute) activeDownloads.value else 0
            val onClick = remember(nav, tab) { { navigateTab(nav, tab.route) } }
            BottomItem(label, icon, selectedIcon, selected, count, onClick)
        }
        // The center layout indexes items[2], so it needs at least three tabs: with five, tabs 0–1
        // go left, tab 2 is the center and tabs 3–4 go right.
        if (miniOn) PrivaVikCenterBottomBar(items.take(2), items[2], items.drop(3))
        else PrivaVikBottomBar(items)
    }
}
