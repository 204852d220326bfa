/*
 * Draws a fixed-size CollectionCard for the collection at a given index, serving as item content
 * for a lazy list.
 */
package app.privavik.feature.home

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.privavik.core.model.CollectionItem
import app.privavik.ui.components.CollectionCard

internal class CollectionItemCard(
    private val items: List<CollectionItem>,
    private val actions: HomeActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val model = items[i]
        // Recreated only when actions or model changes, so recomposing the same entry keeps its
        // handler.
        val onClick = remember(actions, model) { HomeSectionCollectionAction(actions, model) }
        CollectionCard(
            item = model,
            onClick = onClick,
            modifier = Modifier.width(240.dp).height(150.dp),
        )
    }
}
