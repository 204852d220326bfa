/*
 * Renders the delete-after-install switch row of a lazy settings list; the row takes its checked
 * value from deleteAfterInstall and saves each toggle through container.settings.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsDeleteAfterInstallItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // No description is passed here, unlike the auto-install row; the remembered callback
        // launches one coroutine per toggle in scope, so rapid toggles start several separate
        // writes.
        SwitchItem(
            Icons.Filled.Delete,
            stringResource(R.string.settings_delete_after_install),
            null,
            settingsState(state).deleteAfterInstall,
            remember(scope, container) {
                { v -> scope.launch { container.settings.setDeleteAfterInstall(v) } }
            },
        )
    }
}
