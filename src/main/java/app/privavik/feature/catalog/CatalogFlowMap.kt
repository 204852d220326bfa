package app.privavik.feature.catalog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that passes every upstream value through [CatalogMapCollector] before it reaches the collector. */
class CatalogFlowMap(private val upstream: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the collector anew, so concurrent collections never share a
        // wrapper.
        upstream.collect(CatalogMapCollector(collector))
    }
}
