/*
 * Shows the apps or games catalog, with a top bar (search and a grid/list switch), a row of
 * category chips, a row of filter chips and a pull-to-refresh body. A CatalogViewModel, keyed per
 * catalog, supplies the screen state. The screen reads that state and the stored settings, and
 * sends chip taps, filter choices and refreshes back to the view model. The body shows skeletons
 * during a first load with no items, an empty state once loading ends with no items and no error,
 * and paged content in every other case. Grid mode comes from settings and is written back through
 * the settings store when toggled.
 */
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

/**
 * The Material3 opt-in covers the experimental top app bar scroll behavior and PullToRefreshBox
 * used below.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun CatalogScreen(
    catalog: Catalog,
    onOpen: (AppItem) -> Unit,
    onSearch: () -> Unit,
) {
    // The container is read here, during composition, so the factory's initializer lambda, which
    // is not composable, can take site and settings from it.
    val container = container()
    // The catalog name is part of the key, so apps and games each get their own view model in the
    // same owner. Without it, switching catalog would reuse the first instance, whose catalog was
    // fixed when it was created.
    val vm: CatalogViewModel = viewModel(
        key = "catalog-${catalog.name}",
        factory = viewModelFactory {
            // Runs only when no ViewModel exists yet for the key. The content language is passed as
            // a flow rather than a value, so later settings changes still reach it.
            initializer {
                CatalogViewModel(
                    site = container.site,
                    catalog = catalog,
                    settingsLang = ContentLanguageFlow(container.settings.settings),
                )
            }
        },
    )
    // The State object is kept alongside the delegated value so the State itself, not a one-off
    // snapshot, can be handed to CatalogPagedContent at the end.
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    // This starts as null until the settings flow emits. Until then gridLayout falls back to
    // false, so the first frames can render in list form before switching to grid.
    val settings by container.settings.settings.collectAsState(null)
    val scope = rememberCoroutineScope()
    val gridLayout = settings?.gridLayout ?: false
    // With enterAlwaysScrollBehavior the bar collapses as content scrolls down and comes back on
    // any upward scroll. It is wired in through the Scaffold's nestedScroll modifier.
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
    // Only Catalog.GAMES gets the games title; every other catalog value uses the apps title.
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
                        Icon(Icons.Rounded.Search, stringResource(R.string.search))
                    }
                    IconButton(onClick = {
                        scope.launch {
                            // This writes the inverse of the value read at composition time. The
                            // icon changes only after the settings flow emits the new value. The
                            // coroutine runs in the composition's scope, so it is cancelled if the
                            // screen leaves composition.
                            container.settings.setGridLayout(!gridLayout)
                        }
                    }) {
                        // The icon and its label describe the layout a tap switches to, not the
                        // current one.
                        Icon(
                            if (gridLayout) Icons.Rounded.ViewAgenda else Icons.Rounded.GridView,
                            stringResource(if (gridLayout) R.string.list_view else R.string.grid_view),
                        )
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The banner shows only for stale data that is not being refreshed and has items. For
            // example, stale with 20 items shows it, but a refresh in progress hides it.
            OfflineBanner(state.stale && !state.refreshing && state.items.isNotEmpty())
            // The whole category row, including the All chip, is left out when there are no
            // categories.
            if (state.categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        // All is selected only when neither a category nor a filter is set, so
                        // choosing any filter clears its highlight. The category is read from
                        // vm.selectedCategory directly rather than from state.
                        CategoryChip(
                            label = stringResource(R.string.all),
                            selected = vm.selectedCategory.value == null && state.filter == null,
                            onClick = { vm.selectCategory(null) },
                        )
                    }
                    // Chips are keyed by category url, which must be unique in the list because
                    // lazy rows reject duplicate keys.
                    items(state.categories.size, key = { state.categories[it].url }) { i ->
                        CategoryChipItem(state.categories, vm, i)
                    }
                }
            }
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The four filter chips appear in this fixed order. Each one is selected when
                // state.filter equals it, and a tap passes that filter to setFilter.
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

            // The refresh spinner needs items to be present. During a first load with an empty
            // list, the skeletons below stand in for it.
            PullToRefreshBox(
                isRefreshing = state.refreshing && state.items.isNotEmpty(),
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                when {
                    // The first load with nothing cached yet shows six placeholder cards.
                    state.initialLoading && state.items.isEmpty() -> {
                        if (gridLayout) {
                            // In grid mode the six skeletons are spread over three columns, giving
                            // two per column.
                            MasonryRow(columnCount = 3) {
                                repeat(6) { CardSkeleton() }
                            }
                        } else {
                            Column(Modifier.padding(horizontal = 12.dp)) {
                                repeat(6) { CardSkeleton() }
                            }
                        }
                    }
                    // An error with no items does not match here. It falls through to the last
                    // branch, so CatalogPagedContent shows that case.
                    !state.initialLoading && state.items.isEmpty() && state.error == null -> Column(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        EmptyState(
                            title = stringResource(R.string.empty_title),
                            body = stringResource(R.string.no_results),
                            action = {
                                FilledTonalButton(onClick = { vm.setFilter(null); vm.selectCategory(null) }) {
                                    Text(stringResource(R.string.clear))
                                }
                            },
                        )
                    }
                    // Items, even mid-load, show the paged list with the top row above it.
                    else -> CatalogPagedContent(gridLayout, onOpen, vm, catalog, title, stateDelegate)
                }
            }
        }
    }
}
