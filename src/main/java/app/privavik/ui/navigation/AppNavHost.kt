package app.privavik.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.privavik.core.model.AppItem
import app.privavik.di.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * The app's navigation graph. Home is the start destination, so navigateTab pops to it. Mini-games
 * is registered whether or not its tab is shown: its link and the Rewards bonus button navigate
 * to it either way.
 */
@Composable
internal fun AppNavHost(
    navController: NavHostController,
    padding: PaddingValues,
    openItem: (AppItem) -> Unit,
    openDetail: (String, String, String) -> Unit,
    miniGamesEnabled: Boolean,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // Home and Updates take a title and an icon that may be null; a null one opens as empty.
    val openDetailOrEmpty: (String, String?, String?) -> Unit = remember(openDetail) {
        { url, title, icon -> openDetail(url, title.orEmpty(), icon.orEmpty()) }
    }
    NavHost(navController, startDestination = HomeRoute, modifier = Modifier.padding(padding)) {
        composable<HomeRoute> { HomeDestination(openItem, openDetailOrEmpty, navController)(this, it) }
        composable<GamesRoute> { GamesCatalog(openItem, navController) }
        composable<AppsRoute> { AppsCatalog(openItem, navController) }
        composable<MiniGamesRoute> { MiniGamesDestination(navController)(this, it) }
        composable<DownloadsRoute> { DownloadsDestination(navController, openDetail) }
        composable<SettingsRoute> {
            SettingsDestination(miniGamesEnabled, navController, scope, container)(this, it)
        }
        composable<SearchRoute> { SearchDestination(navController, openItem)(this, it) }
        composable<ListRoute> { ListDestination(navController, openItem)(this, it) }
        composable<CategoriesRoute> { CategoriesDestination(navController)(this, it) }
        composable<CollectionsRoute> { CollectionsDestination(navController)(this, it) }
        composable<DetailRoute> { DetailDestination(navController, openItem)(this, it) }
        composable<ViewerRoute> { ViewerDestination(navController)(this, it) }
        composable<CountdownRoute> { CountdownDestination(navController)(this, it) }
        composable<CustomAppRoute> { CustomAppDestination(navController)(this, it) }
        composable<RewardsRoute> { RewardsDestination(navController)(this, it) }
        composable<UpdatesRoute> { UpdatesDestination(navController, openDetailOrEmpty)(this, it) }
        composable<FavoritesRoute> { FavoritesDestination(navController, openItem)(this, it) }
        composable<InfoRoute> { InfoDestination(navController)(this, it) }
    }
}
