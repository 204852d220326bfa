/*
 * Draws the category chip for one lazy-list index and makes that category the shared selection
 * when it is tapped.
 */
package app.privavik.feature.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MiniGamesScreenCategoryItem(
  private val items: List<String>,
  private val categoryState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int): Unit {
    val c = items[index]
    // Selection is by string equality, so duplicate category names would both show as selected.
    val sel = categoryState.value == c

    CatChip(c, sel) {
      categoryState.value = c
    }
  }
}
