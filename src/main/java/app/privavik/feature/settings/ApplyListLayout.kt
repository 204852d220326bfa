/*
 * Switches the stored settings to list layout by clearing the grid flag.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyListLayout(container: AppContainer) {
    container.settings.setGridLayout(false)
}
