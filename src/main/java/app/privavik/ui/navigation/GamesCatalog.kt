/*
 * Renders the games catalog the same way as the apps one, differing only in the Catalog.GAMES
 * source.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.privavik.core.model.AppItem
import app.privavik.data.Catalog
import app.privavik.feature.catalog.CatalogScreen

@Composable
internal fun AnimatedContentScope.GamesCatalog(openItem: (AppItem) -> Unit, nav: NavHostController) {
    // Search always starts from a new SearchRoute built with its default arguments.
    val onSearch = remember(nav) { { nav.navigate(SearchRoute()) } }
    CatalogScreen(
        catalog = Catalog.GAMES,
        onOpen = openItem,
        onSearch = onSearch,
    )
}
