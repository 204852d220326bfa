/*
 * Passes the parallel download count unchecked to the container's settings store.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyParallelDownloads(container: AppContainer, value: Int) =
    container.settings.setParallel(value)
