/*
 * Renders the retry-count slider row of a lazy settings list, showing retryCount read through
 * settingsState and handing each chosen value to applyRetryCount in a new coroutine.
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

internal class SettingsRetryCountItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The range 1..10 is passed to SliderItem with the current count; the callback is
        // remembered per scope and container, so recompositions reuse it.
        SliderItem(
            Icons.Filled.Refresh,
            stringResource(R.string.settings_retry_count),
            settingsState(state).retryCount,
            1..10,
            remember(scope, container) {
                { v -> scope.launch { applyRetryCount(container, v) } }
            },
        )
    }
}
