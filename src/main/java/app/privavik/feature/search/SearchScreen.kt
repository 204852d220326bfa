package app.privavik.feature.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.ShimmerList
import app.privavik.ui.components.container
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

@Composable
fun SearchScreen(initialQuery: String, onBack: () -> Unit, onOpen: (AppItem) -> Unit) {
    val c = container()
    val vm: SearchViewModel = viewModel(
        factory = viewModelFactory {
            // The factory is used only when no SearchViewModel exists yet for this owner.
            initializer { SearchViewModel(c.site, c.searchHistory) }
        },
    )
    val state by vm.state.collectAsState()
    val recent by vm.recent.collectAsState()
    val trending = container().config.current.trending
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    LaunchedEffect(Unit) {
        // This runs once on entry. A view model that already holds a query keeps it instead of
        // resubmitting initialQuery.
        if (initialQuery.isNotBlank() && state.query.isBlank()) vm.submit(initialQuery)
        else if (state.query.isBlank()) focus.requestFocus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchField(vm, focus, keyboard, state) },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            when {
                // Branch order matters: once any results exist, the first four conditions all fail
                // and Results stays on screen through later loading or errors. A trimmed query
                // under two characters with no results shows suggestions.
                state.query.trim().length < 2 && state.results.isEmpty() -> Suggestions(
                    recent = recent,
                    trending = trending,
                    onSelect = { keyboard?.hide(); vm.submit(it) },
                    onFill = vm::onQueryChange,
                    onClear = vm::clearHistory,
                )
                state.loading && state.results.isEmpty() -> ShimmerList()

                state.error != null && state.results.isEmpty() -> ErrorState(state.error!!, onRetry = { vm.submit() })

                state.searched.isNotBlank() && state.results.isEmpty() && !state.loading ->
                    MessageState(Icons.Filled.Search, stringResource(R.string.empty_search, state.searched))

                else -> Results(state, onOpen, onLoadMore = vm::loadMore)
            }
        }
    }
}

@Composable
private fun Results(state: app.privavik.feature.search.SearchState, onOpen: (AppItem) -> Unit, onLoadMore: () -> Unit) {
    val listState = rememberLazyListState()
    val shouldLoad by remember {
        derivedStateOf {
            // Example: with 20 list rows, which include the ad and the footer, loading starts once
            // index 16 is visible. An empty layout gives 0, which already passes the check.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    LaunchedEffect(listState) {
        // Calls onLoadMore once each time shouldLoad turns from false to true, not on every scroll
        // frame while near the end.
        snapshotFlow { shouldLoad }.distinctUntilChanged().filter { it }.collect { onLoadMore() }
    }
    LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 16.dp)) {
        state.results.forEachIndexed { i, item ->
            item(key = item.url) { SearchResult(item, onOpen) }
            // The single "ad" row appears after the fourth result, and only when there are at
            // least four results.
            if (i == 3) item(key = "ad") { SearchAd(state) }
        }
        item { LoadMoreFooter(state, onLoadMore) }
    }
}

@Composable
private fun Suggestions(
    recent: List<String>,
    trending: List<String>,
    onSelect: (String) -> Unit,
    onFill: (String) -> Unit,
    onClear: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        if (recent.isNotEmpty()) {
            item { RecentHeader(onClear) }
            // Lazy keys must be unique, so recent must not contain the same query twice.
            items(recent, key = { "r-$it" }) { query -> RecentItem(query, onSelect, onFill) }
        }
        if (trending.isNotEmpty()) {
            item { TrendingHeader() }
            item { TrendingItems(trending, onSelect) }
        }
    }
}
