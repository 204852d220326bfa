package app.privavik.feature.catalog

import app.privavik.core.datastore.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that passes every upstream value through [ContentLanguageCollector] before it reaches the collector. */
class ContentLanguageFlow(private val upstream: Flow<AppSettings>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the collector anew, so concurrent collections never share a
        // wrapper.
        upstream.collect(ContentLanguageCollector(collector))
    }
}
