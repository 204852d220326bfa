/*
 * Starts the rewards feature by suspending until the container's backend boot call returns.
 */
package app.privavik.feature.rewards

import app.privavik.di.AppContainer

internal suspend fun RewardsBoot(container: AppContainer) {
    container.backend.boot()
}
