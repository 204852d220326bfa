/*
 * Shows the mini-games screen, routing its downloads action through navigateTab and pushing the
 * rewards route.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.privavik.feature.games.MiniGamesScreen

internal class MiniGamesDestination(private val nav: NavHostController) {
    /**
     * The scope and entry go unused because the screen needs no route arguments.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        MiniGamesScreen(
            onDownloads = { navigateTab(nav, DownloadsRoute) },
            onRewards = { nav.navigate(RewardsRoute) },
        )
    }
}
