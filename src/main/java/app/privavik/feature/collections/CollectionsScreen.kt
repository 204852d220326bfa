/*
 * Shows the collections as an adaptive grid of cards, backed by a CollectionsViewModel built from
 * the container's site. The screen collects the view model's state and picks one of three layouts.
 * It shows the grid whenever state.dataOrNull is non-null, a full error view for an error with no
 * data, and a grid of shimmer placeholders otherwise. Pull to refresh and the error view's retry
 * both call vm.load. Card taps and the back arrow are passed up through onOpen and onBack.
 */
package app.privavik.feature.collections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.privavik.R
import app.privavik.core.model.CollectionItem
import app.privavik.core.util.Loadable
import app.privavik.ui.components.CollectionCard
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.ShimmerPlaceholder
import app.privavik.ui.components.container

/**
 * The opt-in covers the experimental Material 3 APIs used here, such as TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionsScreen(onBack: () -> Unit, onOpen: (CollectionItem) -> Unit) {
    val c = container()
    // viewModel returns the existing instance for this owner, so the initializer runs only on
    // first creation and a later change in c.site does not reach it.
    val vm: CollectionsViewModel = viewModel(
        factory = viewModelFactory { initializer { CollectionsViewModel(c.site) } },
    )
    // Each new state emission recomposes the screen through this delegated value.
    val state by vm.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.collections)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { pad ->
        val data = state.dataOrNull
        // The spinner shows only for a Success flagged as refreshing, so an Error that still holds
        // data shows no spinner.
        PullToRefreshBox(
            isRefreshing = state is Loadable.Success && (state as Loadable.Success).refreshing,
            onRefresh = vm::load,
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) {
            // Data is checked first, so cached items outrank an error state.
            when {
                data != null -> {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(170.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A failed refresh keeps the cached items and shows a full-width notice above them
                        if (state is Loadable.Error) {
                            // maxLineSpan stretches the notice across every column of its row.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Text(stringResource(R.string.error_generic_title))
                            }
                        }
                        // Keys come from url, so the urls in the list must be distinct, since lazy
                        // grid keys may not repeat.
                        items(data, key = { it.url }) { item ->
                            CollectionCard(
                                item = item,
                                onClick = { onOpen(item) },
                                modifier = Modifier.fillMaxWidth().aspectRatio(1.25f),
                            )
                        }
                    }
                }
                // Reached only when there is no data, and its retry calls the same load as pull to
                // refresh.
                state is Loadable.Error -> ErrorState((state as Loadable.Error).kind, vm::load)
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(170.dp),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Eight placeholders use the cards' 1.25 aspect ratio and stand in while
                    // nothing has loaded.
                    items(8) { ShimmerPlaceholder(aspectRatio = 1.25f) }
                }
            }
        }
    }
}
