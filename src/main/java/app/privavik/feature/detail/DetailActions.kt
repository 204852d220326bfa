/*
 * Groups five callback functions into one value, so callers pass a single object instead of
 * separate lambdas.
 */
package app.privavik.feature.detail

import app.privavik.core.model.AppDetail
import app.privavik.core.model.AppItem
import app.privavik.core.model.DownloadLink

data class DetailActions(
    val onBack: () -> Unit,
    val onOpen: (AppItem) -> Unit,
    val onCountdown: (AppDetail, DownloadLink) -> Unit,
    val onScreenshots: (List<String>, Int) -> Unit,
    val onDownloads: () -> Unit,
)
