/*
 * Renders a switch row for the notifNew flag of the observed AppSettings. Its checked state is
 * read straight from that state object, and a toggle writes the requested value back through
 * container.settings.
 */
package app.privavik.feature.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.NotifNewItem(
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    settingsState: State<AppSettings>,
) {
    // Only switching on calls ensureNotif. In both directions the write is launched on scope, so
    // the click handler returns without waiting for storage.
    SwitchItem(
        icon = Icons.Filled.Notifications,
        title = stringResource(R.string.settings_notif_new),
        summary = null,
        checked = settingsState.value.notifNew,
        onCheckedChange = { on ->
            if (on) ensureNotif(notifPermission)
            scope.launch { container.settings.setNotifNew(on) }
        },
    )
}
