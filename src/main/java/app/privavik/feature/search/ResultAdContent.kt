/*
 * Renders a native ad card as a lazy-list item tied to the current search.
 */
package app.privavik.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.privavik.ui.components.NativeAdCard

/**
 * Lambda to render native ad.
 */
internal class ResultAdContent(private val state: SearchState) {
  /**
   * The identifier comes from state.searched, so a searched value of maps yields search-maps.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope) { NativeAdCard("search-${state.searched}", Modifier, false) }
}
