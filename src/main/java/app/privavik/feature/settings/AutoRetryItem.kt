/*
 * Renders the auto-retry setting as a switch row in a lazy list. The checked state is read from
 * settingsState, so the switch moves only after the saved settings flow back.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AutoRetryItem(
    scope: CoroutineScope,
    container: AppContainer,
    settingsState: State<AppSettings>,
) {
    SwitchItem(
        icon = Icons.Filled.Refresh,
        title = stringResource(R.string.settings_auto_retry),
        summary = null,
        checked = settingsState.value.autoRetry,
        onCheckedChange = remember(scope, container) {
            { value -> scope.launch { applyAutoRetry(container, value) } }
        },
    )
}
