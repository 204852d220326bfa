package app.privavik.feature.search

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters boolean values that are true.
 */
internal class TrueValuesCollector<T>(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
  /**
   * Drops false values; only true values reach the downstream collector.
   */
  override suspend fun emit(value: Boolean) { if (value) downstream.emit(value) }
}
