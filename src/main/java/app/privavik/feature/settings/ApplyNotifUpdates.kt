/*
 * Writes the given notification-updates flag to the container's settings.
 */
package app.privavik.feature.settings

import app.privavik.di.AppContainer

internal suspend fun applyNotifUpdates(container: AppContainer, value: Boolean) {
    container.settings.setNotifUpdates(value)
}
