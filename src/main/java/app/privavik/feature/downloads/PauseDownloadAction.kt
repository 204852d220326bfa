/*
 * Binds a download to a no-argument callback that pauses it through the view model by id.
 */
package app.privavik.feature.downloads

import app.privavik.core.database.DownloadEntity

internal class PauseDownloadAction(private val vm: DownloadsViewModel, private val d: DownloadEntity) : () -> Unit {
    override fun invoke() {
        vm.pause(d.id)
    }
}
