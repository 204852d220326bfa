/*
 * Builds and posts the app's Android notifications. It registers the channels and turns a push
 * message, the running downloads, a finished or failed download, or an update count into
 * notifications. Taps open MainActivity with a route in EXTRA_OPEN, and buttons send broadcasts to
 * DownloadActionReceiver with a download id. createChannels must run before posting on Android 8
 * and later, because each builder names its channel by id. Each method that posts checks canPost
 * first, while foreground only builds its notification and leaves posting to the caller.
 */
package app.privavik.core.download

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.privavik.R
import app.privavik.core.database.DownloadEntity
import app.privavik.core.util.Format

object Notifications {

    const val CH_PROGRESS = "downloads_progress_v2"
    /**
     * Kept only so createChannels can delete that channel id.
     */
    private const val CH_PROGRESS_OLD = "downloads_progress"
    const val CH_DONE = "downloads_done"
    const val CH_PUSH = "news_offers"
    const val CH_UPDATES = "app_updates"
    const val CH_NEWS = "new_releases"

    const val ID_FOREGROUND = 1
    const val ID_UPDATES = 2
    /**
     * Per-item ids are offsets: push id 12 becomes 50012 and download id 7 becomes 1007, clear of
     * the fixed ids 1 and 2 for small non-negative ids.
     */
    private const val ID_PUSH_BASE = 50_000
    private const val ID_DOWNLOAD_BASE = 1000

    /**
     * These are the extra keys on intents to MainActivity: the route to open, the push id, and the
     * download id to install, which openAppIntent adds only when it is 0 or more.
     */
    const val EXTRA_OPEN = "open_route"
    const val EXTRA_PUSH_ID = "push_id"
    const val EXTRA_INSTALL_ID = "install_download_id"

    fun createChannels(context: Context) {
        // Channels exist only from Android 8; below that, NotificationCompat ignores the channel
        // ids given to the builders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an id that already exists only updates its name and description, so importance,
        // sound and vibration set here apply only where the channel is new.
        nm.createNotificationChannels(listOf(
            NotificationChannel(
                CH_PROGRESS,
                context.getString(R.string.channel_downloads),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.channel_downloads_desc)
                setShowBadge(false)
                // The progress channel has no sound, vibration or badge, so frequent progress
                // rebuilds stay quiet.
                setSound(null, null)
                enableVibration(false)
            },
            NotificationChannel(
                CH_PUSH,
                context.getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_push_desc)
            },
            NotificationChannel(
                CH_DONE,
                context.getString(R.string.channel_downloads),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
            NotificationChannel(
                CH_UPDATES,
                context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.channel_updates_desc) },
            NotificationChannel(
                CH_NEWS,
                context.getString(R.string.channel_news),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        ))
        // Removes the earlier progress channel id from system settings; runCatching ignores any
        // failure.
        runCatching { nm.deleteNotificationChannel(CH_PROGRESS_OLD) }
    }

    // push notification
    fun push(
        context: Context,
        id: Long,
        title: String,
        message: String,
        url: String,
        image: android.graphics.Bitmap?,
    ) {
        // Without the runtime permission on Android 13 and later, the push is dropped silently.
        if (!canPost(context)) return
        val intent = Intent(context, app.privavik.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A blank url falls back to the home route.
            putExtra(EXTRA_OPEN, url.ifBlank { "home" })
            putExtra(EXTRA_PUSH_ID, id)
        }
        // Request code 50000 + id gives each push its own PendingIntent. PendingIntents match on
        // request code and intent but not extras, so with FLAG_UPDATE_CURRENT a shared code would
        // overwrite another push's url and id.
        val pending = PendingIntent.getActivity(
            context, (ID_PUSH_BASE + id).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val b = NotificationCompat.Builder(context, CH_PUSH)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFFFF6A1Au.toInt())
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
        if (image != null) {
            b.setLargeIcon(image)
            // bigLargeIcon(null) hides the large icon while expanded so the picture is not shown
            // twice; the cast selects the Bitmap overload.
            b.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(image).bigLargeIcon(null as android.graphics.Bitmap?)
                    .setSummaryText(message),
            )
        } else if (message.length > 40) {
            // Messages longer than 40 characters get BigTextStyle so the expanded view shows the
            // full text.
            b.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }
        // The notification id equals the request code, so a repeated push id replaces its earlier
        // notification; posting errors are swallowed.
        runCatching { NotificationManagerCompat.from(context).notify((ID_PUSH_BASE + id).toInt(), b.build()) }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions always return
     * true.
     */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The default request code 0 is shared by the foreground and failed notifications, which both
     * open the downloads route with no install id. A caller needing different extras must pass its
     * own code.
     */
    fun openAppIntent(context: Context, route: String = "downloads", installId: Long = -1L, requestCode: Int = 0): PendingIntent {
        val intent = Intent(context, app.privavik.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN, route)
            if (installId >= 0) putExtra(EXTRA_INSTALL_ID, installId)
        }
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun action(context: Context, action: String, downloadId: Long): PendingIntent {
        val intent = Intent(context, DownloadActionReceiver::class.java).apply {
            this.action = action
            putExtra("download_id", downloadId)
        }
        // The request code adds the action's hash to the download id, so each action and download
        // pair normally gets its own PendingIntent.
        return PendingIntent.getBroadcast(
            context, (action.hashCode() + downloadId).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // foreground progress notification
    fun foreground(context: Context, running: List<DownloadEntity>): android.app.Notification {
        // Ongoing, silent and alert-once, so rebuilding it on each progress tick does not sound or
        // pop up again.
        val b = NotificationCompat.Builder(context, CH_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openAppIntent(context))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // Only the first running download drives the text, bar and buttons. An empty list shows an
        // indeterminate bar under the loading title.
        val top = running.firstOrNull()
        if (top == null) {
            b.setContentTitle(context.getString(R.string.loading))
            b.setProgress(0, 0, true)
        } else {
            b.setContentTitle(
                if (running.size > 1) context.getString(R.string.notif_downloads_running, running.size)
                else context.getString(R.string.notif_downloading, top.title),
            )
            // Progress is scaled to percent and truncated: 0.427 gives 42.
            val pct = (top.progress * 100).toInt()
            // Total and speed are appended only when positive, so an unknown size shows just the
            // downloaded bytes.
            val sizeLine = buildString {
                append(Format.bytes(top.downloadedBytes))
                if (top.totalBytes > 0) append(" / ").append(Format.bytes(top.totalBytes))
                if (top.speedBps > 0) append(" · ").append(Format.speed(top.speedBps))
            }
            b.setContentText(sizeLine)
            // An unknown total (0 or less) makes the bar indeterminate and ignores pct.
            b.setProgress(100, pct, top.totalBytes <= 0)
            // Pause and Cancel act on the first download only, even when several are running.
            b.addAction(0, context.getString(R.string.pause),
                action(context, "app.privavik.action.PAUSE", top.id))
            b.addAction(0, context.getString(R.string.cancel),
                action(context, "app.privavik.action.CANCEL", top.id))
        }
        return b.build()
    }

    // completed / failed / cancelled
    fun downloadDone(context: Context, d: DownloadEntity) {
        if (!canPost(context)) return
        val b = NotificationCompat.Builder(context, CH_DONE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(d.title)
            .setContentText(context.getString(R.string.notif_download_done, d.title))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, installId = d.id, requestCode = ID_DOWNLOAD_BASE + d.id.toInt()))
        // Done and failed share one id per download (id 7 gives 1007), so the later one replaces
        // the earlier, and cancelFor removes either. The same number as request code keeps the
        // install id apart from the updates summary's request code 77.
        NotificationManagerCompat.from(context).notify(ID_DOWNLOAD_BASE + d.id.toInt(), b.build())
    }

    fun downloadFailed(context: Context, d: DownloadEntity, reason: String?) {
        if (!canPost(context)) return
        // Tapping uses request code 0, the same PendingIntent as the progress notification. Retry
        // goes to DownloadActionReceiver.
        val b = NotificationCompat.Builder(context, CH_DONE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notif_download_failed, d.title))
            .setContentText(reason ?: "")
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
            .addAction(0, context.getString(R.string.retry),
                action(context, "app.privavik.action.RETRY", d.id))
        NotificationManagerCompat.from(context).notify(ID_DOWNLOAD_BASE + d.id.toInt(), b.build())
    }

    /**
     * There is no canPost check, because cancelling needs no permission.
     */
    fun cancelFor(context: Context, id: Long) {
        NotificationManagerCompat.from(context).cancel(ID_DOWNLOAD_BASE + id.toInt())
    }

    fun updatesAvailable(context: Context, count: Int, titles: List<String>) {
        // A count of zero or less posts nothing.
        if (!canPost(context) || count <= 0) return
        val b = NotificationCompat.Builder(context, CH_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notif_updates_title, count))
            .setContentText(titles.take(3).joinToString(", ").ifBlank { context.getString(R.string.notif_updates_body) })
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, route = "updates", requestCode = 77))
        // The fixed ID_UPDATES means each call replaces the previous updates summary.
        NotificationManagerCompat.from(context).notify(ID_UPDATES, b.build())
    }
}
