package app.privavik

import android.app.Application
import androidx.work.Configuration
import app.privavik.core.download.Notifications
import app.privavik.core.download.UpdateCheckWorker
import app.privavik.core.push.PushWorker
import app.privavik.di.AppContainer
import kotlinx.coroutines.launch

/**
 * The application: holds the one [AppContainer] that screens, workers and receivers read, and runs
 * the start-up work: notification channels, the remote config refresh, the backend boot, the push
 * and update check schedules and resuming downloads left active.
 */
class PrivaVikApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        Notifications.createChannels(this)
        container.scope.launch { container.config.refresh() }
        container.backend.bootAsync()
        PushWorker.schedule(this)
        UpdateCheckWorker.schedule(this)
        container.downloads.resumePending()
    }
}
