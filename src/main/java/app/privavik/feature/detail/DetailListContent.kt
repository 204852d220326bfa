/*
 * Bundles the detail screen's state, callbacks and context into a function value that, given a
 * LazyListScope, fills that scope with the list content.
 */
package app.privavik.feature.detail

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import app.privavik.core.database.DownloadEntity
import app.privavik.core.model.AppDetail
import app.privavik.core.model.DownloadLink
import app.privavik.data.TrackedApp

internal class DetailListContent(
    private val detail: AppDetail,
    private val download: DownloadEntity?,
    private val tracked: TrackedApp?,
    private val onPrimary: (DownloadLink) -> Unit,
    private val onPause: (Long) -> Unit,
    private val onResume: (Long) -> Unit,
    private val onInstall: (Long) -> Unit,
    private val onOpenApp: (String) -> Unit,
    private val actions: DetailActions,
    private val context: Context,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call passes all captured values unchanged, together with the scope it receives, to
     * detailLazyListContent, so nothing is computed here.
     */
    override fun invoke(scope: LazyListScope) = detailLazyListContent(detail, download, tracked, onPrimary, onPause, onResume, onInstall, onOpenApp, actions, context, scope)
}
