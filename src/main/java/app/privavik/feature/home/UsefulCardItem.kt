/*
 * Draws a UsefulCard for the app entry at a given index, as item content for a lazy list, and the
 * index must lie within items.
 */
package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.privavik.core.model.AppItem
import app.privavik.ui.components.UsefulCard

internal class UsefulCardItem(
    private val items: List<AppItem>,
    private val actions: HomeActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val model = items[i]
        // Remembered per actions and model, so recomposition keeps one handler.
        val onClick = remember(actions, model) { UsefulCardOpenAction(actions, model) }
        UsefulCard(item = model, onClick = onClick)
    }
}
