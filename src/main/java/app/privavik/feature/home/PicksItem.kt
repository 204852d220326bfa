/*
 * Builds the picks strip as a lazy list item: a header, then a horizontal row of tiles, each
 * opening its pick through a PicksOpenAppAction.
 */
package app.privavik.feature.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppTile
import app.privavik.ui.components.SectionHeader

/** Lazy list item content for the picks strip; reads [HomeActions] live. */
internal fun PicksItem(
    picks: List<AppItem>,
    actions: HomeActions,
): @Composable LazyItemScope.() -> Unit = {
    Column {
        SectionHeader(stringResource(R.string.privavik_picks))
        // The padding sits inside the scrolling area, so the first and last tiles start 10dp in
        // but other tiles still scroll to the edges.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) {
            // Keys by url, so each url in picks must be unique; a repeated key makes the row
            // throw.
            items(picks, key = AppItem::url) { item ->
                AppTile(item, onClick = PicksOpenAppAction(actions, item))
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
