/*
 * Renders the custom-app screen for one back stack entry and turns each of its callbacks into a
 * navigation call on the shared controller: back pops, download pushes a countdown, screenshots
 * push a viewer, and downloads goes through navigateTab.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import app.privavik.feature.customapp.CustomAppScreen

internal class CustomAppDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // toRoute decodes the entry's arguments into CustomAppRoute, and only its id is kept.
        val id = e.toRoute<CustomAppRoute>().id
        // fileTitle reuses d.title. Screenshot lines are joined into one newline-separated string,
        // so ["a", "b"] becomes "a\nb".
        CustomAppScreen(
            id = id,
            onBack = { nav.popBackStack() },
            onDownload = { d ->
                nav.navigate(
                    CountdownRoute(
                        postUrl = d.postUrl,
                        cdnUrl = d.cdnUrl,
                        title = d.title,
                        icon = d.icon,
                        version = d.version,
                        size = d.size,
                        fileTitle = d.title,
                    )
                )
            },
            onScreenshots = { lines, title ->
                nav.navigate(ViewerRoute(lines.joinToString("\n"), title))
            },
            onDownloads = { navigateTab(nav, DownloadsRoute) },
        )
    }
}
