/*
 * Installs a downloaded package file through the platform PackageInstaller session API. install
 * looks up the download record, opens a session, streams either one APK or every APK entry of an
 * archive into it, and then commits. The commit carries a broadcast IntentSender aimed at
 * InstallResultReceiver that holds the download id. canInstall and permissionIntent check for and
 * request the unknown-sources permission beforehand, and launchIntent opens the app afterwards. If
 * any step throws, the session is abandoned before the error is returned.
 */
package app.privavik.core.download

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import app.privavik.core.database.DownloadDao
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Installer(private val context: Context, private val dao: DownloadDao) {

    /**
     * Below API 26 there is no per-app install permission to query, so this returns true there.
     */
    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent {
        // On O and later the settings screen is scoped to this package through a package: URI, and
        // older versions fall back to the general security settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // NEW_TASK lets the intent be started from a non-Activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Runs on the IO dispatcher, and every failure, including a missing record or file, comes back
     * as a failed Result instead of being thrown.
     */
    suspend fun install(downloadId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val entity = dao.get(downloadId) ?: error("Download not found")
            val file = File(entity.filePath)
            if (!file.exists()) error("File not found")

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            val sessionId = packageInstaller.createSession(params)

            try {
                // Archive extensions go through split handling, and any other extension is written
                // as one entry named base.apk with its exact byte length.
                packageInstaller.openSession(sessionId).use { session ->
                    when (entity.ext) {
                        "apkm", "apks", "xapk", "zip" -> writeSplits(session, file)
                        else -> FileInputStream(file).use { input ->
                            write(session, "base.apk", input, file.length())
                        }
                    }

                    // commit returns at once, and the outcome is delivered later to the receiver
                    // built by statusIntent.
                    session.commit(statusIntent(sessionId, downloadId))
                }
            } catch (e: Throwable) {
                // A failure while abandoning is swallowed so that the original error is the one
                // rethrown.
                runCatching { packageInstaller.abandonSession(sessionId) }
                throw e
            }
        }
    }

    private fun write(
        session: PackageInstaller.Session,
        name: String,
        input: InputStream,
        size: Long,
    ) {
        // The size is declared up front, and fsync runs before the stream closes so the bytes are
        // persisted before commit. Copying uses a 256 KiB buffer.
        session.openWrite(name, 0, size).use { output ->
            input.copyTo(output, 256 * 1024)
            session.fsync(output)
        }
    }

    private fun writeSplits(session: PackageInstaller.Session, file: File) {
        ZipFile(file).use { zip ->
            val entries = zip.entries().toList()
            // Every .apk entry in any folder becomes one split, matched case-insensitively.
            val apks = entries.filter { !it.isDirectory && it.name.endsWith(".apk", true) }
            if (apks.isEmpty()) error("No APK inside archive")
            apks.forEachIndexed { i, entry ->
                val name = entry.name.substringAfterLast('/').ifBlank { "split_$i.apk" }
                zip.getInputStream(entry).use { write(session, name, it, entry.size) }
            }
            // OBB files bundled in the archive are copied to shared storage; failures are ignored.
            entries
                .filter { !it.isDirectory && it.name.contains("Android/obb/", true) && it.name.endsWith(".obb", true) }
                .forEach { entry ->
                    runCatching {
                        // The path is cut to start at Android/obb/, so
                        // "data/Android/obb/com.x/main.obb" becomes "Android/obb/com.x/main.obb".
                        val relative = entry.name.substring(entry.name.indexOf("Android/obb/", ignoreCase = true))
                        // Rejecting any ".." segment keeps the target under Android/obb on
                        // external storage.
                        if (relative.split('/').any { it == ".." }) error("Invalid OBB path")
                        val target = File(Environment.getExternalStorageDirectory(), relative)
                        target.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(target).use { input.copyTo(it) }
                        }
                    }
                }
        }
    }

    /**
     * Using sessionId as the request code keeps PendingIntents of concurrent installs distinct.
     * FLAG_MUTABLE on S and later lets the installer add its status extras.
     */
    private fun statusIntent(sessionId: Int, downloadId: Long): IntentSender {
        val intent = Intent(context, InstallResultReceiver::class.java)
            .putExtra("download_id", downloadId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        return PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender
    }

    /**
     * Returns null when pkg is null or the package has no launcher activity.
     */
    fun launchIntent(pkg: String?): Intent? =
        pkg?.let { context.packageManager.getLaunchIntentForPackage(it)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
}
