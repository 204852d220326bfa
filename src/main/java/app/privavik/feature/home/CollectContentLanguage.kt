package app.privavik.feature.home

import app.privavik.di.AppContainer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the content language of every settings value from the container's settings flow.
 */
internal suspend fun FlowCollector<String>.collectContentLanguage(container: AppContainer) {
    // Suspends until the settings flow completes or the caller is cancelled.
    container.settings.settings.collect(HomeLanguageCollector(this))
}
