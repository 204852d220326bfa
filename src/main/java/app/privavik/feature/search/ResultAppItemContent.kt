/*
 * Renders one AppItem as a lazy-list row; tapping the row passes that same captured item to
 * onOpen.
 */
package app.privavik.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.privavik.core.model.AppItem
import app.privavik.ui.components.AppRow

/**
 * Lambda for rendering each app item.
 */
internal class ResultAppItemContent(
  private val item: AppItem,
  private val onOpen: (AppItem) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) { AppRow(item, { onOpen(item) }) }
}
