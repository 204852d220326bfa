/*
 * Builds the detail screen from a DetailRoute and turns its actions into navigation. Back pops the
 * stack, and opening an item goes through the openItem callback. Countdown, screenshot and
 * downloads requests become route changes.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.core.model.AppItem
import app.privavik.feature.detail.DetailActions
import app.privavik.feature.detail.DetailScreen

class DetailDestination(
    private val nav: NavHostController,
    private val openItem: (AppItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.toRoute<DetailRoute>()
        // The countdown route takes its fields from two sources: post url, name, icon and version
        // come from d, while cdn url, size and file title come from the chosen link. Screenshot
        // urls are joined with newlines into one ViewerRoute string, which ViewerDestination
        // splits again.
        DetailScreen(
            url = args.url,
            title = args.title,
            icon = args.icon,
            actions = DetailActions(
                onBack = { nav.popBackStack() },
                onOpen = openItem,
                onCountdown = { d, link ->
                    nav.navigate(
                        CountdownRoute(
                            postUrl = d.url,
                            cdnUrl = link.url,
                            title = d.name,
                            icon = d.icon,
                            version = d.version,
                            size = link.size,
                            fileTitle = link.title,
                        ),
                    )
                },
                onScreenshots = { list, startIndex ->
                    nav.navigate(ViewerRoute(list.joinToString("\n"), startIndex))
                },
                onDownloads = { navigateTab(nav, DownloadsRoute) },
            ),
        )
    }
}
