/*
 * Renders the parallel downloads setting as a slider row whose value comes from settingsState.
 * Each change launches a save in the given scope, and the displayed value updates once the stored
 * settings emit.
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

@Composable
internal fun LazyItemScope.ParallelDownloadsItem(
    scope: CoroutineScope,
    container: AppContainer,
    settingsState: State<AppSettings>,
) {
    SliderItem(
        icon = AppIcons.download,
        title = stringResource(R.string.settings_parallel),
        value = settingsState.value.parallelDownloads,
        range = 1..3,
        onChange = remember(scope, container) {
            { value -> scope.launch { applyParallelDownloads(container, value) } }
        },
    )
}
