/*
 * Reads the CountdownRoute arguments from the back stack entry and passes each one unchanged to
 * the countdown screen. It also passes callbacks that pop back or switch to the downloads tab
 * through navigateTab.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.feature.countdown.CountdownScreen

class CountdownDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The entry must carry a CountdownRoute, because toRoute decodes the entry's arguments as
        // that type.
        val args = entry.toRoute<CountdownRoute>()
        CountdownScreen(
            postUrl = args.postUrl,
            cdnUrl = args.cdnUrl,
            title = args.title,
            icon = args.icon,
            version = args.version,
            size = args.size,
            fileTitle = args.fileTitle,
            onBack = { nav.popBackStack() },
            onOpenDownloads = { navigateTab(nav, DownloadsRoute) },
        )
    }
}
