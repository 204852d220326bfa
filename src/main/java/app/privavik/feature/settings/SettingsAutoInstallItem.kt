/*
 * Renders the auto-install switch row of a lazy settings list, reading autoInstall via
 * settingsState and saving each toggle through a coroutine launched in scope.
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

internal class SettingsAutoInstallItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The callback is remembered per scope and container, so it keeps its identity across
        // recompositions; each toggle only launches the write and does not change the shown value
        // itself.
        SwitchItem(
            AppIcons.android,
            stringResource(R.string.settings_auto_install),
            stringResource(R.string.settings_auto_install_desc),
            settingsState(state).autoInstall,
            remember(scope, container) {
                { v -> scope.launch { container.settings.setAutoInstall(v) } }
            },
        )
    }
}
