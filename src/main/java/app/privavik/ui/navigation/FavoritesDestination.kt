/*
 * Shows the favorites screen. Back pops the back stack, and every opened item goes to the openItem
 * callback supplied by the caller, so the caller decides how opening behaves.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privavik.core.model.AppItem
import app.privavik.feature.favorites.FavoritesScreen

class FavoritesDestination(
    private val nav: NavHostController,
    private val openItem: (AppItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoritesScreen(onBack = { nav.popBackStack() }, onOpen = openItem)
    }
}
