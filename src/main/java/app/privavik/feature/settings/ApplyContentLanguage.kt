/*
 * Suspends while the container's settings store saves the given content language.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyContentLanguage(container: AppContainer, language: String) =
    container.settings.setContentLanguage(language)
