package app.privavik.core.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.privavik.PrivaVikApp
import java.util.concurrent.TimeUnit

/**
 * Periodic background update check: while the notifUpdates setting is on, checks the tracked apps
 * against the site (UpdatesRepository.checkAll, which also writes lastUpdateCheck) and posts
 * [Notifications.updatesAvailable] for the ones with a newer version.
 */
class UpdateCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as PrivaVikApp).container
        if (!container.settings.current().notifUpdates) return Result.success()
        val updates = container.updates.checkAll()
        Notifications.updatesAvailable(applicationContext, updates.size, updates.map { it.title })
        return Result.success()
    }

    companion object {
        private const val NAME = "update_check"

        /** Idempotent — KEEP preserves the existing schedule. */
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
