/*
 * Renders the categories route by decoding CategoriesRoute from the back stack entry. It passes
 * its games to CategoriesScreen and maps the back action to a pop and the open action to a
 * ListRoute built from the chosen category's url and title.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.core.model.Category
import app.privavik.feature.catalog.CategoriesScreen

internal class CategoriesDestination(
    private val nav: NavHostController,
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.toRoute<CategoriesRoute>()
        // The trailing Unit turns the Boolean-returning pop into a () -> Unit, and remember(nav)
        // keeps the same lambda across recompositions.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        CategoriesScreen(
            initialGames = args.games,
            onBack = onBack,
            onOpen = remember(nav) { { c: Category -> nav.navigate(ListRoute(url = c.url, title = c.title)) } },
        )
    }
}
