/*
 * Builds the settings route body from a mini flag, the nav controller, a coroutine scope and the
 * app container. Each render wires SettingsScreen callbacks to navigation, which means an
 * InfoRoute per id, RewardsRoute and an optional pop. It also wires an update check that runs on
 * the given scope, refreshes config, then shows a snackbar or resets the skipped app version.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privavik.BuildConfig
import app.privavik.R
import app.privavik.di.AppContainer
import app.privavik.feature.settings.SettingsScreen
import app.privavik.ui.components.LocalSnackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings route body; NavHost invokes this object from its composable content.
 */
internal class SettingsDestination(
    private val miniOn: Boolean, private val nav: NavHostController,
    private val scope: CoroutineScope, private val container: AppContainer,
) {
    @Composable operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Flag shared with checkForUpdates that stays true while a check runs, so repeated taps
        // start only one check.
        val checking = remember { mutableStateOf(false) }
        val upToDate = stringResource(R.string.up_to_date)
        val snack = LocalSnackbar.current
        // The screen gets a back action only when miniOn is true; otherwise it receives null.
        val onBack: (() -> Unit)? = if (miniOn) remember(nav) { { nav.popBackStack() } } else null
        val onNavigate = remember(nav) { { id: String -> nav.navigate(InfoRoute(id)) } }
        // Keyed on the values the callback captures, so a new snackbar function or string rebuilds
        // it; checking needs no key because remember keeps the same state object.
        val onCheck = remember(scope, container, snack, upToDate) {
            { checkForUpdates(scope, checking, container, snack, upToDate) }
        }
        val onRewards = remember(nav) { { nav.navigate(RewardsRoute) } }
        SettingsScreen(
            onInfo = onNavigate,
            onCheckUpdate = onCheck,
            onBack = onBack,
            onRewards = onRewards,
        )
    }

    private fun checkForUpdates(
        scope: CoroutineScope, checking: MutableState<Boolean>,
        container: AppContainer, snack: (String) -> Unit, upToDate: String,
    ) {
        // Drops the call while an earlier check is in flight, and because the flag is set before
        // launching, two quick taps cannot both pass.
        if (checking.value) return
        checking.value = true
        scope.launch {
            // Fall back to the cached config when the refresh fails
            val cfg = runCatching { container.config.refresh(8000L) }.getOrNull()
                ?: container.config.current
            // This build's version code or below shows the message; a higher one resets the
            // skipped version to 0.
            if (cfg.app.latestVersionCode <= BuildConfig.VERSION_CODE) { snack(upToDate) }
            else { container.settings.setSkippedAppVersion(0) }
            // Cleared inside the coroutine after the outcome is handled, so a later tap can start
            // a new check.
            checking.value = false
        }
    }
}
