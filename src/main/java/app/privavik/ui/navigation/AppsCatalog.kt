/*
 * Renders the apps catalog, passing item opens through to the caller and sending the search action
 * to a new SearchRoute.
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
internal fun AnimatedContentScope.AppsCatalog(openItem: (AppItem) -> Unit, nav: NavHostController) {
    // Keyed on nav so the callback keeps its identity across recompositions.
    val onSearch = remember(nav) { { nav.navigate(SearchRoute()) } }
    CatalogScreen(
        catalog = Catalog.APPS,
        onOpen = openItem,
        onSearch = onSearch,
    )
}
