/*
 * Shows the info screen for the page carried in the entry's InfoRoute, and back pops the stack.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import app.privavik.feature.info.InfoScreen

internal class InfoDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // The page is decoded from the entry's arguments on each composition.
        val page = e.toRoute<InfoRoute>().page
        InfoScreen(page, onBack = { nav.popBackStack() })
    }
}
