/*
 * Shows a category browser that switches between the games and apps catalogs with a tab row, and
 * renders the current catalog's view-model state as a shimmer placeholder grid, an error view with
 * retry, or a grid of colored tiles. The selected tab lives in saveable state, and the view model
 * is fetched under a key derived from the catalog, so each tab keeps its own instance and loaded
 * data. Tapping a tile passes its Category to onOpen; back navigation goes through onBack.
 */
package app.privavik.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.privavik.core.model.Category
import app.privavik.data.Catalog
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.ShimmerBox
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons
import androidx.compose.ui.res.stringResource
import app.privavik.R

/**
 * Ten tile colors; each tile picks one from its URL hash, so a category keeps the same color
 * across recompositions and launches.
 */
private val palette = listOf(
    0xFF6C4BFF, 0xFF00C896, 0xFF3D8BFF, 0xFFFF9F1C, 0xFFFF5470,
    0xFF9B5DE5, 0xFF00BBF9, 0xFFF15BB5, 0xFF43AA8B, 0xFFF9C74F,
).map { Color(it) }

/**
 * Full category grid with a Games/Apps toggle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    initialGames: Boolean,
    onBack: () -> Unit,
    onOpen: (Category) -> Unit,
) {
    // initialGames only seeds the first value; after that the saved choice wins, even if the
    // caller passes a different argument later.
    var games by rememberSaveable { mutableStateOf(initialGames) }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(stringResource(R.string.categories), maxLines = 1) },
                    navigationIcon = {
                        IconButton(onBack) {
                            Icon(AppIcons.back, stringResource(R.string.back))
                        }
                    },
                )
                // Index 0 means games and 1 means apps, which must match the order of the two Tab
                // calls below.
                PrimaryTabRow(selectedTabIndex = if (games) 0 else 1) {
                    Tab(selected = games, onClick = { games = true }, text = { Text(stringResource(R.string.nav_games)) })
                    Tab(
                        selected = !games,
                        onClick = { games = false },
                        text = { Text(stringResource(R.string.nav_apps)) },
                    )
                }
            }
        },
    ) { pad ->
        val catalog = if (games) Catalog.GAMES else Catalog.APPS
        // Keyed per catalog so each tab gets its own view model.
        val c = container()
        // The factory lambda runs only when no view model exists yet under this key, so switching
        // back to a tab reuses the earlier instance instead of reloading.
        val vm = viewModel(key = "cats-$catalog") {
            CategoriesViewModel(c.site, catalog)
        }
        // Each new state emitted by the view model triggers recomposition of the content below.
        val state by vm.state.collectAsState()
        Box(Modifier.padding(pad).fillMaxSize()) {
            // An error takes precedence over both loading and items. The `!!` is needed because a
            // delegated local cannot be smart-cast after the null check. Retry calls vm::load.
            if (state.error != null) {
                ErrorState(state.error!!, vm::load)
            } else {
                // Adaptive columns fit as many 160dp cells as the width allows; for example, a
                // 360dp screen leaves 336dp after padding, and (336+10)/(160+10) gives 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (state.loading) {
                        // Twelve placeholders use the same 64dp height and shape as real tiles, so
                        // the grid does not jump when data arrives.
                        items(12) { ShimmerBox(Modifier.fillMaxWidth().height(64.dp).clip(MaterialTheme.shapes.medium)) }
                    } else {
                        // URLs serve as item keys and must be unique within the list, because the
                        // lazy grid rejects duplicate keys.
                        items(state.items, key = { it.url }) { c ->
                            val color = palette[(c.url.hashCode().and(0x7fffffff)) % palette.size]
                            // The color index masks off the sign bit so the remainder is never
                            // negative; for example, a hash of -7 becomes 2147483641, and
                            // 2147483641 % 10 = 1. Clipping comes before the background and
                            // clickable so the tint and ripple follow the rounded shape, and
                            // padding comes after clickable so the padded edge still responds to
                            // taps.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(64.dp)
                                    .clip(MaterialTheme.shapes.medium)
                                    .background(color.copy(alpha = 0.14f))
                                    .clickable { onOpen(c) }
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier
                                        .size(36.dp)
                                        .clip(CircleShape)
                                        .background(color),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The icon follows the current tab, not the category. Its null
                                    // description leaves the title text as the only label read
                                    // out.
                                    Icon(
                                        if (games) AppIcons.gamepad else AppIcons.apps,
                                        null,
                                        Modifier.size(20.dp),
                                        tint = Color.White,
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // At most two lines, ellipsized, keep long titles inside the fixed
                                // 64dp tile height.
                                Text(
                                    c.title,
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
