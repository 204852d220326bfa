/*
 * Renders a switch row bound to the notifDownloads flag of the observed AppSettings. Each toggle
 * saves the new value through container.settings in a coroutine on the given scope, and calls
 * ensureNotif with the permission launcher first when the switch is turned on.
 */
package app.privavik.feature.settings

import androidx.activity.compose.ManagedActivityResultLauncher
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

@Composable
internal fun LazyItemScope.NotifDownloadsItem(
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    settingsState: State<AppSettings>,
) {
    // Reading settingsState.value during composition makes the switch recompose whenever that
    // state changes.
    SwitchItem(
        icon = AppIcons.download,
        title = stringResource(R.string.settings_notif_downloads),
        summary = null,
        checked = settingsState.value.notifDownloads,
        onCheckedChange = { on ->
            if (on) ensureNotif(notifPermission)
            scope.launch { container.settings.setNotifDownloads(on) }
        },
    )
}
