/*
 * Binds a download to a no-argument callback that opens its post by URL, title and icon.
 */
package app.privavik.feature.downloads

import app.privavik.core.database.DownloadEntity

internal class OpenPostAction(
    private val onOpenPost: (String, String, String) -> Unit,
    private val d: DownloadEntity
) : () -> Unit {
    override fun invoke() = onOpenPost(d.postUrl, d.title, d.icon)
}
