/*
 * Renders a switch row for the notifUpdates flag of the observed AppSettings, saving each toggle
 * asynchronously through container.settings.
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
internal fun LazyItemScope.NotifUpdatesItem(
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    settingsState: State<AppSettings>,
) {
    // The saved value is the requested position, on, not a negation of the current flag, so
    // repeated events for the same position write the same value. ensureNotif runs only when on is
    // true.
    SwitchItem(
        icon = AppIcons.update,
        title = stringResource(R.string.settings_notif_updates),
        summary = null,
        checked = settingsState.value.notifUpdates,
        onCheckedChange = { on ->
            if (on) ensureNotif(notifPermission)
            scope.launch { container.settings.setNotifUpdates(on) }
        },
    )
}
