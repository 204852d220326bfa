/*
 * Polls the backend for push items newer than a stored cursor, posts each as a notification and
 * saves the highest delivered id so later runs skip it. doWork reads the cursor from the "push"
 * preferences, fetches the queue, posts items, then stores the cursor and flushes tracked events.
 * loadBitmap supplies an optional downsampled image for each item. The companion enqueues a unique
 * 15-minute periodic run and a separate unique one-shot run, both needing a network connection.
 */
package app.privavik.core.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.privavik.PrivaVikApp
import app.privavik.core.download.Notifications
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic push poller. Fetches the backend push queue after the last
 * delivered id and posts notifications.
 */
class PushWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as PrivaVikApp).container
        val backend = container.backend
        val ctx = applicationContext
        val sp = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
        val lastId = sp.getLong(KEY_LAST, 0L)

        // A null feed is retried on the first two attempts; after that the run reports success
        // with the cursor unchanged, so the next periodic run asks for the same range again.
        val feed = backend.fetchPushes(lastId) ?: return if (runAttemptCount < 2) {
            Result.retry()
        } else {
            Result.success()
        }

        var newLast = lastId
        for (item in feed.items) {
            // Ids must rise through the list: an item at or below the highest id seen so far,
            // including one that arrives after a larger id, is skipped.
            if (item.id <= newLast) continue
            val image = item.image.takeIf { it.isNotBlank() }?.let { loadBitmap(it) }
            Notifications.push(ctx, item.id, item.title, item.message, item.url, image)
            // The receipt is tracked only when Notifications.canPost reports true.
            if (Notifications.canPost(ctx)) backend.track("push_recv", "id" to item.id)
            newLast = item.id
        }
        // An empty delivery still advances the cursor to the server's last id.
        if (feed.items.isEmpty() && feed.last > newLast) newLast = feed.last
        // The preferences are written only when the cursor moved.
        if (newLast != lastId) sp.edit().putLong(KEY_LAST, newLast).apply()
        // A flush failure is swallowed so it cannot fail the run after the cursor is already
        // saved.
        runCatching { backend.flush() }
        return Result.success()
    }

    private suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // Any connection or decode error yields null, and the notification is posted without an
        // image.
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 8_000
                readTimeout = 10_000
                inputStream.use { input ->
                    val bytes = input.readBytes()
                    // Downsample until the width is at most 1200 px.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This bounds-only decode fills outWidth without allocating pixels.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    var sample = 1
                    // The sample doubles, so a 3000 px width gives 2 (1500 px, still too wide),
                    // then 4 (750 px).
                    while (opts.outWidth / sample > 1200) sample *= 2
                    BitmapFactory.decodeByteArray(
                        bytes, 0, bytes.size,
                        BitmapFactory.Options().apply { inSampleSize = sample },
                    )
                }
            }
        }.getOrNull()
    }

    companion object {
        private const val NAME = "push_check"
        private const val KEY_LAST = "last_id"

        private val constraints: Constraints
            get() = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /** Idempotent — KEEP preserves the existing schedule. */
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<PushWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        /** One-shot immediate run. */
        fun runNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<PushWorker>()
                .setConstraints(constraints)
                .build()
            // A name separate from the periodic work's means a manual run is never blocked by the
            // schedule, while KEEP ignores a request if this one-shot is already queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$NAME-now",
                ExistingWorkPolicy.KEEP,
                req,
            )
        }
    }
}
