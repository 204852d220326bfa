/*
 * Accepts settings values and passes only each one's content language on to the wrapped string
 * collector.
 */
package app.privavik.feature.home

import app.privavik.core.datastore.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class HomeLanguageCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) = collector.emit(value.contentLanguage)
}
