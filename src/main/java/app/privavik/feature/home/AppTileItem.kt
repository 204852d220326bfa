/*
 * Draws the AppTile for the list entry at a given index, as an item-content function for a lazy
 * list.
 */
package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppTile

internal class AppTileItem(
    private val items: List<AppItem>,
    private val actions: HomeActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val model = items[i]
        // Remembered per actions and model, so recomposition reuses one handler.
        val onClick = remember(actions, model) { AppTileOpenAction(actions, model) }
        AppTile(item = model, onClick = onClick)
    }
}
