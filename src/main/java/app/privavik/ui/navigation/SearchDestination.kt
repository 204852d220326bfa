/*
 * Renders the search route: it decodes SearchRoute, seeds SearchScreen with its query as the
 * starting text, pops on back, and forwards item opens to the injected openItem callback.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.core.model.AppItem
import app.privavik.feature.search.SearchScreen

internal class SearchDestination(
    private val nav: NavHostController,
    private val openItem: (AppItem) -> Unit,
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // toRoute rebuilds the typed route from the entry's arguments, so args.query is whatever
        // the navigating caller put into SearchRoute.
        val args = entry.toRoute<SearchRoute>()
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SearchScreen(
            initialQuery = args.query,
            onBack = onBack,
            onOpen = openItem,
        )
    }
}
