/*
 * Shows the download folder settings row, with the absolute path of the container's download
 * directory as its subtitle.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons

internal class DownloadFolderItem(
    private val container: AppContainer,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The subtitle is read from the container each time this row composes, so the class takes
        // no state parameter for it.
        Item(
            icon = AppIcons.storage,
            title = stringResource(R.string.settings_download_folder),
            subtitle = container.downloads.downloadDir.absolutePath,
            onClick = {},
        )
    }
}
