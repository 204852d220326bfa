/*
 * Shows the user's favorite apps in a scaffold with a back button, reading them from a
 * FavoritesViewModel built over container.favorites. The items are collected as Compose state, so
 * each emission recomposes the body into nothing, an empty message or a list. Tapping a row calls
 * onOpen, and its heart button removes that item by url.
 */
package app.privavik.feature.favorites

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppRow
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.container
import app.privavik.ui.components.listPadding

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(onBack: () -> Unit, onOpen: (AppItem) -> Unit) {
    val container = container()
    // The factory runs only when no FavoritesViewModel is stored for this owner yet, so the same
    // instance survives recomposition and configuration changes.
    val vm: FavoritesViewModel = viewModel(factory = viewModelFactory { initializer { FavoritesViewModel(container.favorites) } })
    val favs by vm.items.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.favorites)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
            )
        },
    ) { pad ->
        val list = favs
        // Copying the delegated state into a local lets the null check smart-cast it for the later
        // branches.
        when {
            // Nothing is shown until the favorites have loaded
            list == null -> Unit
            list.isEmpty() -> MessageState(Icons.Filled.Favorite, stringResource(R.string.empty_title), modifier = Modifier.padding(pad))
            else -> LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = listPadding) {
                // Keying rows by url keeps each row's state with its item when a removal shifts
                // the list; urls must be unique, since duplicate keys make LazyColumn throw.
                items(list, key = { it.url }) { item ->
                    AppRow(
                        item = item,
                        onClick = { onOpen(item) },
                        action = { IconButton(onClick = { vm.remove(item.url) }) { Icon(Icons.Filled.Favorite, contentDescription = stringResource(R.string.remove_favorite), tint = MaterialTheme.colorScheme.primary) } },
                    )
                }
            }
        }
    }
}
