package app.privavik.core.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.privavik.PrivaVikApp
import app.privavik.core.util.launchCatching

/**
 * Relays the actions attached to download notifications (cancel, pause, retry) to the
 * [DownloadRepository].
 */
class DownloadActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields the -1 default, which the next check ignores.
        val id = intent.getLongExtra(EXTRA_ID, -1L)
        if (id < 0) return
        val downloads = (context.applicationContext as PrivaVikApp).container.downloads
        // goAsync keeps the broadcast alive after onReceive returns, so pending.finish() must run
        // once the repository call completes.
        val pending = goAsync()
        launchCatching(downloads.scope) {
            try {
                when (intent.action) {
                    ACTION_CANCEL -> downloads.cancel(id)
                    ACTION_PAUSE -> downloads.pause(id)
                    ACTION_RETRY -> {
                        // Drop the download's current notification before retrying.
                        Notifications.cancelFor(context, id)
                        downloads.retry(id)
                    }
                }
            } finally {
                // Unknown actions match no branch but still reach finish; so does an action that
                // throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_ID = "download_id"
        const val ACTION_CANCEL = "app.privavik.action.CANCEL"
        const val ACTION_PAUSE = "app.privavik.action.PAUSE"
        const val ACTION_RETRY = "app.privavik.action.RETRY"
    }
}
