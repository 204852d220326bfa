/*
 * Renders the results list's load-more footer from SearchState and hands it onLoadMore.
 */
package app.privavik.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.privavik.ui.components.LoadMoreFooter

/**
 * Renders the footer.
 */
internal class ResultFooterContent(
  private val state: SearchState,
  private val onLoadMore: () -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // The third argument is true only when hasNext is false and results exist; with zero results
    // it stays false.
    LoadMoreFooter(
      state.loadingMore,
      false,
      !state.hasNext && state.results.isNotEmpty(),
      onLoadMore
    )
  }
}
