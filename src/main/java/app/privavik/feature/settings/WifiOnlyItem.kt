/*
 * Shows the Wi-Fi-only setting as a switch with no summary line, checked from wifiOnly in the
 * shared settings state.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WifiOnlyItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click does not flip checked directly: it launches a coroutine calling setWifiOnly,
        // and the switch follows once the settings state carries the new value.
        SwitchItem(
            icon = AppIcons.wifi,
            title = stringResource(R.string.settings_wifi_only),
            summary = null,
            checked = state.value.wifiOnly,
            onCheckedChange = { v -> scope.launch { container.settings.setWifiOnly(v) } },
        )
    }
}
