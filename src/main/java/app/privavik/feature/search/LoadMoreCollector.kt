package app.privavik.feature.search

import kotlinx.coroutines.flow.FlowCollector

/**
 * Invokes a callback for each emitted value.
 */
private class LoadMoreCollector<T>(
  private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
  /**
   * Ignores the emitted value; every emission triggers one onLoadMore call.
   */
  override suspend fun emit(value: Boolean) { onLoadMore() }
}
