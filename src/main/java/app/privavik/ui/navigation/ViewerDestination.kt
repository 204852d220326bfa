/*
 * Opens the image viewer for a ViewerRoute at its stored index, and back pops the stack.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.privavik.feature.viewer.ViewerScreen

class ViewerDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.toRoute<ViewerRoute>()
        // Images arrive as one newline-joined string. Splitting it and dropping blank parts
        // restores the url list, so an empty string gives an empty list.
        ViewerScreen(
            urls = args.images.split("\n").filter { it.isNotBlank() },
            startIndex = args.index,
            onBack = { nav.popBackStack() },
        )
    }
}
