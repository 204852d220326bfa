/*
 * Adapts a string collector to take AppSettings, passing on only each value's contentLanguage.
 */
package app.privavik.feature.catalog

import app.privavik.core.datastore.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class ContentLanguageCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) =
        collector.emit(value.contentLanguage)
}
