/*
 * Renders a titled group of download link cards for an app detail, and sends each tapped link back
 * through the onPrimary callback.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.model.AppDetail
import app.privavik.core.model.DownloadLink
import app.privavik.ui.components.SectionHeader

internal class DownloadLinksSection(
    private val detail: AppDetail,
    private val onPrimary: (DownloadLink) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit {
        // With no downloads, neither the header nor any card is emitted.
        if (detail.downloads.isNotEmpty()) {
            SectionHeader(
                stringResource(R.string.download_links),
            )
            for (dl in detail.downloads) {
                // The click lambda captures this iteration's link, so each card reports its own
                // entry.
                DownloadLinkCard(dl, onClick = { onPrimary(dl) })
            }
        }
    }
}
