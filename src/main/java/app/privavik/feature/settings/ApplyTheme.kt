/*
 * Suspends while the container's settings store saves the chosen theme mode.
 */
package app.privavik.feature.settings

import app.privavik.core.datastore.ThemeMode
import app.privavik.di.AppContainer

internal suspend fun applyTheme(container: AppContainer, mode: ThemeMode) =
    container.settings.setTheme(mode)
