/*
 * Passes the retry count unchecked to the container's settings store, suspending meanwhile.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyRetryCount(container: AppContainer, value: Int) =
    container.settings.setRetryCount(value)
