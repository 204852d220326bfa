package app.privavik.core.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast
import androidx.core.content.IntentCompat
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.util.launchCatching

/**
 * Receives the PackageInstaller status for a session that [Installer] committed (extra
 * "download_id"): asks the user to confirm when the platform wants it, and marks the row installed
 * on success.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ID, -1L)
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Toast.makeText(context, R.string.install_success, Toast.LENGTH_SHORT).show()
                if (id < 0) return
                val downloads = (context.applicationContext as PrivaVikApp).container.downloads
                val pending = goAsync()
                launchCatching(downloads.scope) {
                    try {
                        downloads.markInstalled(id)
                    } finally {
                        pending.finish()
                    }
                }
            }
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: status.toString()
                Log.w("Installer", "install $id failed: $message")
                Toast.makeText(context, context.getString(R.string.install_failed, message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val EXTRA_ID = "download_id"
    }
}
