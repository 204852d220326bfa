/*
 * Wraps an upstream Boolean flow so collectors receive only true values; true, false, true arrives
 * as true, true.
 */
package app.privavik.feature.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters boolean values that are true.
 */
private class TrueValuesFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(TrueValuesCollector<Boolean>(collector))
  }
}
