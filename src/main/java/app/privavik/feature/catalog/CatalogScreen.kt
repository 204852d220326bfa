package app.privavik.feature.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.data.Catalog
import app.privavik.ui.components.AppCard
import app.privavik.ui.components.CardSkeleton
import app.privavik.ui.components.CategoryChip
import app.privavik.ui.components.EmptyState
import app.privavik.ui.components.EndOfList
import app.privavik.ui.components.MasonryRow
import app.privavik.ui.components.PrivavikMark
import app.privavik.ui.components.OfflineBanner
import app.privavik.ui.components.container
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun CatalogScreen(
    catalog: Catalog,
    onOpen: (AppItem) -> Unit,
    onSearch: () -> Unit,
) {
    val container = container()
    // Keyed by catalog name so each catalog gets its own ViewModel in the same store. Without the
    // key, the first CatalogViewModel created would be returned for every catalog.
    val vm: CatalogViewModel = viewModel(
        key = "catalog-${catalog.name}",
        factory = viewModelFactory {
            // Runs only when no ViewModel exists yet for the key. nsfw is passed as a flow rather
            // than a value, so later settings changes still reach it.
            initializer {
                CatalogViewModel(
                    site = container.site,
                    catalog = catalog,
                    nsfw = container.settings.settings.map { it.nsfw },
                )
            }
        },
    )
    val state by vm.state.collectAsState()
    // Starts as null until settings emit. Until then gridLayout is false, so the list layout shows
    // first.
    val settings by container.settings.settings.collectAsState(null)
    val scope = rememberCoroutineScope()
    val gridLayout = settings?.gridLayout ?: false
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
    val title = stringResource(
        if (catalog == Catalog.GAMES) R.string.nav_games else R.string.nav_apps,
    )

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PrivavikMark(Modifier.size(22.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(title, style = MaterialTheme.typography.titleLarge)
                    }
                },
                actions = {
                    IconButton(onClick = onSearch) {
                        Icon(Icons.Rounded.Search, stringResource(R.string.action_search))
                    }
                    IconButton(onClick = {
                        scope.launch {
                            // Writes the opposite of the value read at the last recomposition. The
                            // icon changes only once the settings flow emits the stored value.
                            container.settings.setGridLayout(!gridLayout)
                        }
                    }) {
                        Icon(
                            if (gridLayout) Icons.Rounded.ViewAgenda else Icons.Rounded.GridView,
                            stringResource(if (gridLayout) R.string.action_list_layout else R.string.action_grid_layout),
                        )
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Shown only while cached items are visible and no refresh is running. With an empty
            // list, the empty state shows instead.
            OfflineBanner(state.stale && !state.refreshing && state.items.isNotEmpty())
            if (state.categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        CategoryChip(
                            label = stringResource(R.string.filter_all),
                            selected = state.category == null && state.filter == null,
                            onClick = { vm.setCategory(null) },
                        )
                    }
                    // Category urls must be unique, because the lazy row rejects duplicate keys.
                    items(state.categories, key = { it.url }) { category ->
                        CategoryChip(
                            label = category.title,
                            selected = state.category?.url == category.url,
                            onClick = { vm.setCategory(category) },
                        )
                    }
                }
            }
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf(
                    Filter.MOD to R.string.filter_mod,
                    Filter.UPDATED to R.string.filter_updated,
                    Filter.PAID to R.string.filter_paid,
                    Filter.FREE to R.string.filter_free,
                ).forEach { (filter, res) ->
                    FilterChip(
                        selected = state.filter == filter,
                        onClick = { vm.setFilter(filter) },
                        label = { Text(stringResource(res)) },
                    )
                }
            }

            PullToRefreshBox(
                isRefreshing = state.refreshing && state.items.isNotEmpty(),
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Both states are remembered outside the when. Each layout keeps its scroll
                // position while the other layout, the skeletons or the empty state are shown.
                val listState = rememberLazyListState()
                val gridState = rememberLazyGridState()
                // Branch order matters. Loading with no items shows skeletons, loaded with no
                // items shows the empty state, and any items, even mid-load, show the list.
                when {
                    state.loading && state.items.isEmpty() -> {
                        if (gridLayout) {
                            MasonryRow(columnCount = 3) {
                                repeat(6) { CardSkeleton() }
                            }
                        } else {
                            Column(Modifier.padding(horizontal = 12.dp)) {
                                repeat(6) { CardSkeleton() }
                            }
                        }
                    }
                    !state.loading && state.items.isEmpty() -> Column(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        EmptyState(
                            title = stringResource(R.string.empty_title),
                            body = stringResource(R.string.empty_body),
                            action = {
                                FilledTonalButton(onClick = { vm.setFilter(null); vm.setCategory(null) }) {
                                    Text(stringResource(R.string.action_reset))
                                }
                            },
                        )
                    }
                    // Adaptive columns of at least 168dp. On a 412dp-wide screen, 388dp remain
                    // after the 12dp padding on each side, giving two columns.
                    gridLayout -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(168.dp),
                        state = gridState,
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys come from source.value, so the values must be unique per item.
                        // Stable keys also keep the scroll position when a refresh reorders items.
                        items(state.items, key = { it.source.value }) { item ->
                            AppCard(item, onClick = { onOpen(item) })
                        }
                        // Spans the whole row, so the footer never sits in a single column beside
                        // cards.
                        if (state.endReached) item(span = { GridItemSpan(maxLineSpan) }) { EndOfList() }
                    }
                    else -> LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(12.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The shared content type lets scrolled-off card compositions be reused
                        // for new cards, but not for the footer.
                        items(
                            state.items,
                            key = { it.source.value },
                            contentType = { "app-card" },
                        ) { item ->
                            AppCard(
                                app = item,
                                onClick = { onOpen(item) },
                                modifier = Modifier.padding(bottom = 12.dp),
                            )
                        }
                        if (state.endReached) item { EndOfList() }
                    }
                }
            }
        }
    }
}
