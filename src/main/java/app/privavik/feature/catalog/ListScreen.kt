/*
 * Shows a paged listing of apps for one URL, with a top bar holding a back button and a list/grid
 * toggle. A view model keyed by the URL holds the list state, and the screen asks it to load that
 * URL only when its state is for a different URL. Refresh, load-more and retry from the list all
 * go back to that same model. The layout choice is read from the settings flow and written back
 * through the settings store, from a coroutine scope tied to this composition.
 */
package app.privavik.feature.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.ui.components.OfflineBanner
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons

import kotlinx.coroutines.launch

/**
 * Generic paged listing of apps for a given URL, with a toggle between
 * list and grid layout stored in the settings.
 */
@Composable
fun ListScreen(
    url: String,
    title: String,
    onBack: () -> Unit,
    onOpen: (AppItem) -> Unit,
) {
    val c = container()
    // The key "list-$url" gives each URL its own view model, so screens for different URLs keep
    // separate state; the factory runs only when no model exists yet for that key.
    val vm: PagedListViewModel = viewModel(
        key = "list-$url",
        factory = viewModelFactory { initializer { PagedListViewModel(c.site) } },
    )
    val state by vm.state.collectAsState()
    // Until settings emit, this is null, so grid falls back to false and the first frame draws a
    // list.
    val settings by c.settings.settings.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val grid = settings?.gridLayout ?: false

    LaunchedEffect(url) {
        // When the model already holds this URL, for example on coming back to the screen, nothing
        // is loaded again.
        if (state.url != url) {
            // Only overwrite the title when one is provided.
            if (title.isNotBlank()) vm.setTitle(title)
            vm.load(url)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        title.ifBlank { state.title },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(AppIcons.back, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { c.settings.setGridLayout(!grid) } }) {
                        // The icon names the layout a tap switches to: it shows the list icon
                        // while the grid is on.
                        Icon(
                            if (grid) AppIcons.viewList else AppIcons.gridView,
                            contentDescription = null,
                        )
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The banner appears only for stale items that exist and are not being refreshed.
            OfflineBanner(state.stale && !state.refreshing && state.items.isNotEmpty())
            // The spinner shows only when items are present, so the first load of an empty list
            // does not use the pull-to-refresh indicator.
            PullToRefreshBox(
                isRefreshing = state.refreshing && state.items.isNotEmpty(),
                onRefresh = vm::refresh,
            ) {
                // The ad slot prefix comes from the URL's hash, so a URL whose hashCode is 42
                // gives "list-42".
                PagedAppList(
                    state = state,
                    grid = grid,
                    onItem = onOpen,
                    onLoadMore = vm::loadMore,
                    onRetry = vm::refresh,
                    adSlotPrefix = "list-${url.hashCode()}",
                )
            }
        }
    }
}
