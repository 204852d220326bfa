/*
 * Renders the SHA-verification switch row of a lazy settings list, reading verifySha through
 * settingsState and writing each toggle to container.settings from a coroutine in scope.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsVerifyShaItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Passes no description; the remembered lambda is rebuilt only when scope or container
        // changes, so recomposition keeps the same callback instance.
        SwitchItem(
            AppIcons.shield,
            stringResource(R.string.settings_verify_sha),
            null,
            settingsState(state).verifySha,
            remember(scope, container) {
                { v -> scope.launch { container.settings.setVerifySha(v) } }
            },
        )
    }
}
