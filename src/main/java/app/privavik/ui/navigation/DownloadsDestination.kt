/*
 * Hosts the downloads screen. An opened entry goes either to the custom app route or to the
 * caller's detail handler, and the updates action goes to UpdatesRoute.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.privavik.core.backend.CustomApp
import app.privavik.feature.downloads.DownloadsScreen

@Composable
internal fun AnimatedContentScope.DownloadsDestination(
    nav: NavHostController,
    openDetail: (String, String, String) -> Unit,
) {
    // Keyed on both nav and openDetail, so a new detail handler from the caller rebuilds this
    // callback.
    val onOpenDetail = remember(nav, openDetail) {
        { url: String, title: String, icon: String ->
            // Custom apps have their own route; everything else opens the regular detail.
            val customId = CustomApp.idFrom(url)
            if (customId != null) nav.navigate(CustomAppRoute(customId))
            else openDetail(url, title, icon)
        }
    }
    // Stable per nav controller, like the detail callback above.
    val onUpdates = remember(nav) { { nav.navigate(UpdatesRoute) } }
    DownloadsScreen(
        onOpenPost = onOpenDetail,
        onUpdates = onUpdates,
    )
}
