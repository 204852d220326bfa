/*
 * Draws the popular-list row at an index, with a rank taken from its position, and opens the item
 * when it is clicked.
 */
package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppRow

internal class PopularRowItem(private val items: List<AppItem>, private val actions: HomeActions) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside the list throws here, so the caller's item count must match this list.
        val item = items[index]
        // Rows are numbered from 1.
        AppRow(item = item, onClick = { actions.onOpen(item) }, rank = index + 1)
    }
}
