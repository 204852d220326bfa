/*
 * Adds the downloads top bar actions: an updates button and an overflow menu whose open flag lives
 * in caller-held state, so the caller owns whether the menu is shown.
 */
package app.privavik.feature.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.privavik.R

@Composable
fun RowScope.DownloadsTopBarActions(onUpdates: () -> Unit, menu: MutableState<Boolean>, vm: DownloadsViewModel) {
    IconButton(onClick = onUpdates) { Icon(Icons.Default.SystemUpdate, stringResource(R.string.updates)) }
    // Opening only sets the shared flag; the DropdownMenu below reads it as its expanded value.
    IconButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, null) }
    DropdownMenu(expanded = menu.value,
        onDismissRequest = { menu.value = false }) {
        // Closes the menu before asking the view model to clear completed downloads.
        DropdownMenuItem(text = { Text(stringResource(R.string.clear_completed)) }, onClick = {
            menu.value = false; vm.clearCompleted()
        })
    }
}
