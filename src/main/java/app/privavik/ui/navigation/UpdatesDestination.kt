/*
 * Shows the updates screen and routes each opened entry by its url. When CustomApp.idFrom yields
 * an id, navigation goes to CustomAppRoute; otherwise url, title and icon go to openDetail.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privavik.feature.updates.UpdatesScreen
import app.privavik.core.backend.CustomApp

/**
 * openDetail receives url, title and icon in that order, and title and icon may be null.
 */
class UpdatesDestination(
    private val nav: NavHostController,
    private val openDetail: (String, String?, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UpdatesScreen(onBack = { nav.popBackStack() }, onOpen = { url, title, icon ->
            // Custom apps have their own route, as on the Downloads screen.
            val customId = CustomApp.idFrom(url)
            if (customId != null) nav.navigate(CustomAppRoute(customId)) else openDetail(url, title, icon)
        })
    }
}
