/*
 * Adapts the PrimaryAction composable to a list-item call, and hands it the app detail, the
 * download record and tracked state (either of which may be null), and the callbacks for starting,
 * pausing, resuming, installing and opening.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.core.database.DownloadEntity
import app.privavik.core.model.AppDetail
import app.privavik.core.model.DownloadLink
import app.privavik.data.TrackedApp

internal class PrimaryActionItem(
    private val detail: AppDetail,
    private val download: DownloadEntity?,
    private val tracked: TrackedApp?,
    private val onPrimary: (DownloadLink) -> Unit,
    private val onPause: (Long) -> Unit,
    private val onResume: (Long) -> Unit,
    private val onInstall: (Long) -> Unit,
    private val onOpenApp: (String) -> Unit,
    private val actions: DetailActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit =
        PrimaryAction(
            detail = detail,
            download = download,
            tracked = tracked,
            onPrimary = onPrimary,
            onPause = onPause,
            onResume = onResume,
            onInstall = onInstall,
            onOpenApp = onOpenApp,
            onDownloads = actions.onDownloads,
        )
}
