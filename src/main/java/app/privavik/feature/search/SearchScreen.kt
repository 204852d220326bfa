/*
 * Shows a search screen for app items, backed by a view model built from the container's site and
 * search history. The screen collects the view model's state and recent queries, then picks one
 * body in priority order: suggestions, loading shimmer, error, empty message, or a result list.
 * The result list watches its scroll position and calls loadMore near the end. Suggestion rows
 * either submit a query, after hiding the keyboard, or only fill the field through onQuery.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

@Composable
fun SearchScreen(initialQuery: String, onBack: () -> Unit, onOpen: (AppItem) -> Unit) {
    val c = container()
    // The factory's initializer runs only when no view model exists yet for this owner, so c.site
    // and c.searchHistory are captured at first creation.
    val vm: SearchViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SearchViewModel(c.site, c.searchHistory) }
        },
    )
    // The State holder itself goes to the search bar content, while the delegated state below
    // serves reads for the body.
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    val recent by vm.recent.collectAsState()
    val trending = container().config.current.trending
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Keyed on Unit, this runs once each time the screen enters composition. A retained view model
    // that already holds a query is not resubmitted; with nothing to search, the field takes
    // focus.
    LaunchedEffect(Unit) {
        if (initialQuery.isNotBlank() && state.query.isBlank()) vm.submit(initialQuery)
        else if (state.query.isBlank()) focus.requestFocus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchBarContent(vm, focus, keyboard, stateDelegate)() },
                navigationIcon = { BackButtonContent(onBack)() },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The first matching branch wins. For example, query "ab" with no results while
            // loading shows the shimmer. If results already exist, errors and loading fall through
            // to the list.
            when {
                // Length is measured after trimming, so " a " counts as 1 and still shows
                // suggestions even after typing.
                state.query.trim().length < 2 && state.results.isEmpty() -> Suggestions(
                    recent = recent,
                    trending = trending,
                    onSelect = { keyboard?.hide(); vm.submit(it) },
                    onFill = vm::onQuery,
                    onRemove = RemoveRecentFunction(vm),
                    onClear = ClearRecentFunction(vm),
                )
                state.loading && state.results.isEmpty() -> ShimmerList()

                // The non-null assertion follows the null check on the same line; retry calls
                // submit with no argument.
                state.error != null && state.results.isEmpty() -> ErrorState(state.error!!, onRetry = { vm.submit() })

                // Requires a finished search (not loading) that returned nothing; the message
                // embeds the searched text.
                state.searched.isNotBlank() && state.results.isEmpty() && !state.loading ->
                    MessageState(Icons.Filled.Search, stringResource(R.string.empty_search, state.searched))

                else -> Results(state, onOpen, onLoadMore = vm::loadMore)
            }
        }
    }
}

/**
 * Renders results with one ad slot and a footer, and triggers paging from scroll position.
 */
@Composable
private fun Results(state: app.privavik.feature.search.SearchState, onOpen: (AppItem) -> Unit, onLoadMore: () -> Unit) {
    val listState = rememberLazyListState()
    // True when the last visible index is within 4 of the item count. For example, 20 results plus
    // the ad and footer make 22 items, so index 18 or later triggers it.
    val shouldLoad by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    LaunchedEffect(listState) {
        // distinctUntilChanged plus the filter fires onLoadMore only when shouldLoad turns true,
        // not on every frame. A list that stays near its end calls it once until it leaves that
        // zone.
        snapshotFlow { shouldLoad }.distinctUntilChanged().filter { it }.collect { onLoadMore() }
    }
    LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 16.dp)) {
        // Lazy keys must be unique, so results must not repeat a url. The ad follows the fourth
        // result and appears only when there are at least four.
        state.results.forEachIndexed { i, item ->
            item(key = item.url) { ResultAppItemContent(item, onOpen)(this) }
            if (i == 3) item(key = "ad") { ResultAdContent(state)(this) }
        }
        // The footer is always the last item and also gets onLoadMore.
        item { ResultFooterContent(state, onLoadMore)(this) }
    }
}

/**
 * Shows recent queries and then trending terms; an empty list hides its whole section, header
 * included.
 */
@Composable
private fun Suggestions(
    recent: List<String>,
    trending: List<String>,
    onSelect: (String) -> Unit,
    onFill: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        if (recent.isNotEmpty()) {
            item { RecentHeader(onClear) }
            // The "r-" prefix separates these keys from others, but recent queries must still be
            // distinct.
            items(recent, key = { "r-$it" }) { query -> RecentItem(query, onSelect, onFill, onRemove) }
        }
        if (trending.isNotEmpty()) {
            item { TrendingHeader() }
            // All chips share one lazy item, so they wrap together in a single FlowRow.
            item { TrendingItems(trending, onSelect) }
        }
    }
}

@Composable
private fun RecentHeader(onClear: () -> Unit) {
    // The title's weight pushes the clear button to the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.recent_searches),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onClear) { Text(stringResource(R.string.clear_history)) }
    }
}

/** A tap searches the query; the arrow puts it into the field, the cross removes it from history. */
@Composable
private fun RecentItem(
    query: String,
    onSelect: (String) -> Unit,
    onFill: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    ListItem(
        headlineContent = { Text(query, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(AppIcons.history, null) },
        trailingContent = {
            Row {
                // Only the remove button carries a content description; the fill arrow has none.
                IconButton(onClick = { onFill(query) }) { Icon(Icons.Filled.NorthWest, null) }
                IconButton(onClick = { onRemove(query) }) {
                    Icon(Icons.Filled.Close, stringResource(R.string.delete))
                }
            }
        },
        modifier = Modifier.clickable { onSelect(query) },
    )
}

@Composable
private fun TrendingHeader() {
    Text(
        stringResource(R.string.trending),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}

/**
 * FlowRow is marked experimental, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TrendingItems(trending: List<String>, onSelect: (String) -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip submits its term exactly as a tap on a recent query does.
        trending.forEach { term ->
            SuggestionChip(onClick = { onSelect(term) }, label = { Text(term) })
        }
    }
}
