/*
 * Shows a horizontally scrolling row of similar apps under a section header, and opens a tapped
 * app through the onOpen action.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.model.AppDetail
import app.privavik.ui.components.AppTile
import app.privavik.ui.components.SectionHeader

internal class SimilarSection(
    private val detail: AppDetail,
    private val actions: DetailActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit {
        // An empty similar list emits neither the header nor the row.
        if (detail.similar.isNotEmpty()) {
            SectionHeader(
                stringResource(R.string.sec_similar),
            )
            LazyRow(
                contentPadding =
                    PaddingValues(
                        horizontal = 10.dp,
                    ),
            ) {
                val similar = detail.similar
                // Items are keyed by url, so each tile's state stays tied to its app across
                // recompositions; lazy list keys must be unique, so no two similar apps may share
                // a url.
                items(
                    count = similar.size,
                    key = { similar[it].url },
                    contentType = { null },
                ) {
                    val app = similar[it]
                    AppTile(
                        item = app,
                        onClick = { actions.onOpen(app) },
                    )
                }
            }
        }
    }
}
