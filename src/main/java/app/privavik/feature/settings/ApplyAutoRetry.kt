/*
 * Suspends while the container's settings store saves the auto-retry flag.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyAutoRetry(container: AppContainer, value: Boolean) =
    container.settings.setAutoRetry(value)
