package app.privavik.feature.downloads

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.privavik.R
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.container
import kotlinx.coroutines.launch
import androidx.compose.ui.res.stringResource

/**
 * Returns an action that installs the download with the given id.
 *
 * If the installer can't install yet, a dialog is shown that offers to open
 * the install-permission settings instead. Otherwise the install runs in the
 * composition's coroutine scope and a failure is reported through the snackbar.
 */
@Composable
fun rememberInstallAction(): (Long) -> Unit {
    val c = container()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    var offerSettingsDialog by androidx.compose.runtime.remember { mutableStateOf(false) }

    // Errors from opening the settings screen are swallowed, and the dialog is already closed.
    if (offerSettingsDialog) {
        AlertDialog(
            onDismissRequest = { offerSettingsDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    offerSettingsDialog = false
                    runCatching { ctx.startActivity(c.installer.permissionIntent()) }
                }) { Text(text = stringResource(R.string.go_to_settings)) }
            },
            dismissButton = {
                TextButton(onClick = { offerSettingsDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(text = stringResource(R.string.install_permission_title)) },
            text = {
                Text(text = stringResource(R.string.install_permission_body))
            },
        )
    }

    // Keyed on c only, so the lambda keeps the ctx, scope and snackbar from the composition that
    // built it. Writes to offerSettingsDialog still reach the remembered state.
    return androidx.compose.runtime.remember(c) {
        { id ->
            if (!c.installer.canInstall()) {
                // Nothing is installed on this tap. The user has to tap again after granting the
                // permission.
                offerSettingsDialog = true
            } else {
                // The coroutine is tied to this composition, so leaving it cancels a running
                // install.
                scope.launch {
                    c.installer.install(id).onFailure {
                        // A failure without a message is shown as "?".
                        snackbar(ctx.getString(R.string.install_failed, it.message ?: "?"))
                    }
                }
            }
        }
    }
}
