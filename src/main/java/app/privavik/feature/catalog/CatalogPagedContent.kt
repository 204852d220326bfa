/*
 * Builds the catalog's paged app list by passing the current PagedState to PagedAppList, with the
 * view model's loadMore and refresh as the paging and retry callbacks. When there are top items
 * and no category is selected, it also passes extra lazy-list content: a header, a horizontal row
 * of top-item tiles, and a second header showing the given title.
 */
package app.privavik.feature.catalog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.data.Catalog
import app.privavik.ui.components.AppTile
import app.privavik.ui.components.SectionHeader

@Composable
internal fun BoxScope.CatalogPagedContent(
    grid: Boolean,
    onOpen: (AppItem) -> Unit,
    vm: CatalogViewModel,
    catalog: Catalog,
    title: String,
    stateDelegate: State<PagedState>,
) {
            // Reading stateDelegate.value during composition subscribes this composable to the
            // state, so each new PagedState recomposes the list.
            val topItems = stateDelegate.value.topItems
            val state = stateDelegate.value
            // Passed as adSlotPrefix, so each catalog gets its own key, e.g. a catalog named "games"
            // gives "cat-games".
            val adSlotPrefix = "cat-" + catalog.name
            // The top row and its headers are only shown when no category filter is active
            val topContent: (LazyListScope.() -> Unit)? =
                if (topItems.isNotEmpty() && vm.selectedCategory.value == null) {
                    {
                        item(key = "top-header") { SectionHeader(stringResource(R.string.sec_top_week)) }
                        item(key = "top-row") {
                            LazyRow(contentPadding = PaddingValues(horizontal = 10.dp)) {
                                // Tiles are keyed by url, so two top items with the same url would
                                // give the row duplicate keys.
                                items(topItems, key = { it.url }) { item -> AppTile(item, onClick = { onOpen(item) }) }
                            }
                        }
                        item(key = "all-header") {
                            SectionHeader(title)
                        }
                    }
                } else null
            // When topContent is null, the title header is left out along with the top row.
            return PagedAppList(
                state = state,
                grid = grid,
                onItem = onOpen,
                onLoadMore = vm::loadMore,
                onRetry = vm::refresh,
                adSlotPrefix = adSlotPrefix,
                lazyListContent = topContent,
            )
}
