/*
 * Renders a paged catalog of apps as an adaptive grid or a single-column list, choosing between a
 * shimmer placeholder, a full-screen error and the scrolling content based on PagedState. When the
 * content scrolls, a derived near-end flag is watched through snapshotFlow, and each time it turns
 * true onLoadMore is called. A footer at the bottom shows loading, error or end-of-list status.
 * Native ad cards are placed among the apps at a fixed interval, and optional scope lambdas let
 * callers put their own items ahead of the apps.
 */
package app.privavik.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppGridCard
import app.privavik.ui.components.AppRow
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.LoadMoreFooter
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.NativeAdCard
import app.privavik.ui.components.ShimmerList
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/** Lower bound for the number of items between native ad slots. */
private const val MinAdGap = 4

@Composable
fun PagedAppList(
    state: PagedState,
    grid: Boolean,
    onItem: (AppItem) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    adSlotPrefix: String,
    modifier: Modifier = Modifier,
    lazyListContent: (LazyListScope.() -> Unit)? = null,
    lazyGridContent: (LazyGridScope.() -> Unit)? = null,
) {
    // This is the configured ad interval, raised to at least MinAdGap: a nativeEvery of 2 gives a
    // cadence of 4, while 6 stays 6.
    val cadence = container().ads.nativeEvery.coerceAtLeast(MinAdGap)
    when {
        // The shimmer appears only while nothing has been loaded yet; once items exist, they stay
        // on screen during any later loading.
        state.initialLoading && state.items.isEmpty() -> ShimmerList()
        // An error takes over the screen only when there are no items; with items present, a
        // failed page shows up in the footer through loadMoreError instead.
        state.error != null && state.items.isEmpty() -> {
            ErrorState(kind = state.error, onRetry = onRetry, modifier = modifier)
        }
        else -> {
            // The content is built from visibleItems, while the two branches above test
            // state.items.
            val items = state.visibleItems
            if (grid) {
                val gridState = rememberLazyGridState()
                // True once the last visible cell is within 6 of the end.
                val nearEnd by remember {
                    derivedStateOf {
                        // If no cell is visible, the index defaults to 0, so a grid of 6 or fewer
                        // entries counts as near the end. With 20 entries, index 14 is the first
                        // that qualifies.
                        val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        lastVisible >= gridState.layoutInfo.totalItemsCount - 6
                    }
                }
                // distinctUntilChanged followed by filter calls onLoadMore once each time the flag
                // turns true. Further scrolling inside the zone does not call it again.
                LaunchedEffect(gridState) {
                    snapshotFlow { nearEnd }
                        .distinctUntilChanged()
                        .filter { it }
                        .collect { onLoadMore() }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 108.dp),
                    state = gridState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = modifier.fillMaxSize(),
                ) {
                    // Caller items come first, so they add to totalItemsCount and shift the
                    // indexes that nearEnd compares.
                    lazyGridContent?.invoke(this)
                    // The empty message appears only when there are no items and no further page,
                    // and it spans a full row.
                    if (items.isEmpty() && !state.hasNext) item(span = { GridItemSpan(maxLineSpan) }) { EmptyList() }
                    items.forEachIndexed { index, app ->
                        item(key = app.url, contentType = "app") {
                            AppGridCard(app, onClick = { onItem(app) })
                        }
                        // The grid doubles the cadence: with a cadence of 4, an ad follows the
                        // 8th, 16th and so on app, at indexes 7 and 15.
                        if ((index + 1) % (cadence * 2) == 0) {
                            // The key is built from the app index, so an ad keeps its identity
                            // when later pages are appended; it spans a full row.
                            item(key = "ad-$index", span = { GridItemSpan(maxLineSpan) }, contentType = "ad") {
                                NativeAdCard("$adSlotPrefix-$index", Modifier, false)
                            }
                        }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The end flag is set only when there is no next page and at least one
                        // item exists, so an empty catalog does not also report reaching the end.
                        LoadMoreFooter(state.loadingMore, state.loadMoreError, state.hasNext.not() && items.isNotEmpty(), onLoadMore)
                    }
                }
            } else {
                val listState = rememberLazyListState()
                // True once the last visible row is within 5 of the end.
                val nearEnd by remember {
                    derivedStateOf {
                        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        // The list uses a threshold of 5. With 30 entries, the last visible index
                        // must reach 25.
                        lastVisible >= listState.layoutInfo.totalItemsCount - 5
                    }
                }
                LaunchedEffect(listState) {
                    snapshotFlow { nearEnd }
                        .distinctUntilChanged()
                        .filter { it }
                        .collect { onLoadMore() }
                }
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = 16.dp),
                    modifier = modifier.fillMaxSize(),
                ) {
                    lazyListContent?.invoke(this)
                    if (items.isEmpty() && !state.hasNext) item { EmptyList() }
                    items.forEachIndexed { index, app ->
                        item(key = app.url, contentType = "app") {
                            AppRow(app, onClick = { onItem(app) })
                        }
                        // With a cadence of 4, ads follow indexes 3, 7 and 11, which is every 4th
                        // row.
                        if ((index + 1) % cadence == 0) {
                            item(key = "ad-$index", contentType = "ad") {
                                NativeAdCard("$adSlotPrefix-$index", Modifier, false)
                            }
                        }
                    }
                    item {
                        LoadMoreFooter(state.loadingMore, state.loadMoreError, state.hasNext.not() && items.isNotEmpty(), onLoadMore)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyList() {
    // Shows the apps icon with the shared empty-state title, and no action.
    MessageState(
        icon = AppIcons.apps,
        title = stringResource(R.string.empty_title),
        modifier = Modifier,
    )
}
