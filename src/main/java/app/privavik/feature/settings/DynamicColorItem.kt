/*
 * Renders the dynamic colour switch from the current settings and saves changes through the
 * container's settings store. Each toggle launches a coroutine in the supplied scope to write the
 * new value, so the click handler itself never suspends.
 */
package app.privavik.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DynamicColorItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun invoke() {
        // Reading state.value during composition makes this row recompose whenever the State
        // changes.
        SwitchItem(
            AppIcons.palette,
            stringResource(R.string.settings_dynamic_color),
            stringResource(R.string.settings_dynamic_color_desc),
            state.value.dynamicColor,
            onCheckedChange = { scope.launch { container.settings.setDynamicColor(it) } },
        )
    }
}
