/*
 * Wires the home screen's actions to navigation. Opening an item or a featured entry calls lambdas
 * the caller supplies, and every other action pushes a route onto the shared NavHostController.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.privavik.core.model.AppItem
import app.privavik.feature.home.HomeActions
import app.privavik.feature.home.HomeScreen

/**
 * The home destination. Hands [HomeScreen] every lambda it needs to navigate.
 */
internal class HomeDestination(
    private val openItem: (AppItem) -> Unit,
    private val openDetail: (url: String, title: String?, image: String?) -> Unit,
    private val nav: NavHostController,
) {
    /**
     * Neither the animation scope nor the entry is read, because home takes no route arguments.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Only onSettings sets launchSingleTop, so a second tap while SettingsRoute is on top adds
        // no duplicate. The other actions push a new entry on each call, so two search taps stack
        // two SearchRoute entries. onSeeAll and onCollection both open a ListRoute built from a
        // url and a title.
        HomeScreen(HomeActions(
            onOpen = openItem,
            onOpenFeature = openDetail,
            onSeeAll = { url, title -> nav.navigate(ListRoute(url, title)) },
            onSearch = { nav.navigate(SearchRoute()) },
            onFavorites = { nav.navigate(FavoritesRoute) },
            onCategories = { nav.navigate(CategoriesRoute(true)) },
            onCollections = { nav.navigate(CollectionsRoute) },
            onCollection = { item -> nav.navigate(ListRoute(item.url, item.title)) },
            onUpdates = { nav.navigate(UpdatesRoute) },
            onSettings = {
                nav.navigate(SettingsRoute) { launchSingleTop = true }
            },
            onRewards = { nav.navigate(RewardsRoute) },
        ))
    }
}
