/*
 * Shows the collections screen: back pops the back stack, and opening a collection navigates to a
 * ListRoute built from that item's url and title.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privavik.feature.collections.CollectionsScreen

class CollectionsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CollectionsScreen(
            onBack = { nav.popBackStack() },
            onOpen = { nav.navigate(ListRoute(it.url, it.title)) },
        )
    }
}
