/*
 * Adapts the Header composable to a list-item call, drawing the header for the captured app
 * detail.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.core.model.AppDetail

internal class HeaderItem(
    private val detail: AppDetail,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit = Header(detail)
}
