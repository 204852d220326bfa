/*
 * Shows the rewards screen, where back pops the stack and the two other actions go through
 * navigateTab.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.privavik.feature.rewards.RewardsScreen

internal class RewardsDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The bonus action targets MiniGamesRoute and the downloads action targets HomeRoute.
        RewardsScreen(
            onBack = { nav.popBackStack() },
            onOpenBonus = { navigateTab(nav, MiniGamesRoute) },
            onOpenDownloads = { navigateTab(nav, HomeRoute) },
        )
    }
}
