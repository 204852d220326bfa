/*
 * Renders the list route: it decodes ListRoute for the url and title, pops on back, and hands item
 * opens to the injected openItem callback.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.core.model.AppItem
import app.privavik.feature.catalog.ListScreen

/**
 * openItem comes from the caller, so what opening an item does is decided outside this
 * destination.
 */
internal class ListDestination(
    private val nav: NavHostController,
    private val openItem: (AppItem) -> Unit,
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.toRoute<ListRoute>()
        // The trailing Unit discards popBackStack's Boolean, and remembering by nav avoids a fresh
        // lambda on each recomposition.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ListScreen(
            url = args.url,
            title = args.title,
            onBack = onBack,
            onOpen = openItem,
        )
    }
}
