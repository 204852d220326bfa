package app.privavik.core.download

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import app.privavik.core.database.DownloadDao
import app.privavik.core.database.DownloadEntity
import app.privavik.core.database.DownloadStatus
import app.privavik.core.database.TrackedAppDao
import app.privavik.core.database.TrackedAppEntity
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.model.CdnInfo
import app.privavik.core.network.Http
import app.privavik.core.network.NetworkMonitor
import app.privavik.core.parser.SiteParser
import app.privavik.core.util.Format
import app.privavik.data.SiteRepository
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

class DownloadRepository(
    private val context: Context,
    val dao: DownloadDao,
    private val tracked: TrackedAppDao,
    private val settings: SettingsRepository,
    private val site: SiteRepository,
    internal val http: Http,
    private val network: NetworkMonitor,
    private val installerProvider: () -> Installer,
) {

    internal enum class StopReason { PAUSE, CANCEL }

    /** Long-lived scope for all download work. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<Long, Job>()
    internal val stopReasons = ConcurrentHashMap<Long, StopReason>()
    private val scheduleLock = Mutex()
    private val initDone = CompletableDeferred<Unit>()

    init {
        // Anything mid-flight when the process died re-queues; waiting-network stays.
        scope.launch {
            dao.getActive().forEach {
                // Rows still marked running from a dead process would never be picked up again,
                // because schedule only launches queued and waiting-network rows.
                if (it.status != DownloadStatus.WAITING_NETWORK) dao.setStatus(it.id, DownloadStatus.QUEUED)
            }
            // kick and resumePending wait for this, so they never schedule before the stale rows
            // are re-queued.
            initDone.complete(Unit)
        }
        scope.launch {
            // The first value the flow emits is skipped, so only changes in connectivity after
            // startup act here. With Wi-Fi only set, mobile data counts as no network.
            network.state.drop(1).distinctUntilChanged().collect { s ->
                if (s.canDownload(settings.current().wifiOnly)) schedule() else {
                    // Park every downloading transfer so it resumes when we're back; one still
                    // going over mobile data is stopped, and runDownload parks it again.
                    dao.getActive().forEach { e ->
                        if (e.status == DownloadStatus.RUNNING || e.status == DownloadStatus.RETRYING) {
                            dao.setStatus(e.id, DownloadStatus.WAITING_NETWORK)
                            if (s.online) jobs[e.id]?.cancel()
                        }
                    }
                }
            }
        }
    }

    val downloadDir: File
        get() {
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is used instead.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: File(context.filesDir, "downloads")
            dir.mkdirs()
            return dir
        }

    fun observeAll() = dao.observeAll()

    fun observeForPost(postUrl: String) = dao.observeLatestForPost(postUrl)

    /**
     * Creates a [DownloadEntity] for [info] and kicks the scheduler. Returns the new id.
     * Blank [icon]/[version] fall back to the values in [info].
     */
    suspend fun enqueue(
        postUrl: String,
        cdnUrl: String,
        title: String,
        icon: String,
        version: String,
        info: CdnInfo,
    ): Long {
        // Refuse up front if we know the file won't fit, instead of failing mid-transfer.
        val size = Format.parseSize(info.size)
        // A size that cannot be parsed (0 or less) skips the space check.
        if (size > 0) {
            val free = downloadDir.usableSpace
            // getUsableSpace reports 0 when it cannot tell, so a 0 result does not block the
            // download; only a known shortfall does.
            if (free in 1..<size) throw FatalDownloadException("space:${Format.bytes(size)}")
        }
        val file = uniqueFile(info.fileName)
        val ent = DownloadEntity(
            postUrl = postUrl,
            cdnUrl = cdnUrl,
            directUrl = info.directUrl,
            fileName = file.name,
            title = title,
            icon = icon.ifBlank { info.icon },
            version = version.ifBlank { info.version },
            filePath = file.absolutePath,
            status = DownloadStatus.QUEUED,
            sha256 = info.sha256,
            packageName = info.packageName,
            linkFetchedAt = System.currentTimeMillis(),
        )
        val id = dao.insert(ent)
        DownloadService.start(context)
        schedule()
        return id
    }

    suspend fun pause(id: Long) {
        val job = jobs[id]
        if (job != null) {
            // The job's own cancellation handler reads this reason and marks the row paused.
            stopReasons[id] = StopReason.PAUSE
            job.cancel()
        } else {
            // Nothing running (e.g. waiting on the network) — just park it.
            dao.setStatus(id, DownloadStatus.PAUSED)
        }
    }

    suspend fun resume(id: Long) {
        dao.setStatus(id, DownloadStatus.QUEUED)
        DownloadService.start(context)
        schedule()
    }

    suspend fun retry(id: Long) {
        val ent = dao.get(id) ?: return
        dao.update(ent.copy(status = DownloadStatus.QUEUED, error = null, retryCount = 0, updatedAt = System.currentTimeMillis()))
        DownloadService.start(context)
        schedule()
    }

    suspend fun cancel(id: Long) {
        val job = jobs[id]
        if (job != null) {
            // The file and row are removed by the job's cancellation handler, not here.
            stopReasons[id] = StopReason.CANCEL
            job.cancel()
            Notifications.cancelFor(context, id)
        } else {
            dao.get(id)?.let { File(it.filePath).delete() }
            dao.delete(id)
            Notifications.cancelFor(context, id)
        }
    }

    suspend fun delete(id: Long, deleteFile: Boolean) {
        jobs[id]?.let { stopReasons[id] = StopReason.CANCEL; it.cancel() }
        val ent = dao.get(id)
        if (ent != null && deleteFile) File(ent.filePath).delete()
        dao.delete(id)
        Notifications.cancelFor(context, id)
    }

    suspend fun clearCompleted() {
        dao.clearFinished()
    }

    /** Re-runs the scheduler once startup recovery is done. */
    fun kick() {
        scope.launch { initDone.await(); schedule() }
    }

    /** Starts the download service and scheduler when active downloads remain in the database. */
    fun resumePending() {
        scope.launch {
            initDone.await()
            if (dao.getActive().isNotEmpty()) {
                DownloadService.start(context)
                schedule()
            }
        }
    }

    /** Marks a download installed and clears its notification. */
    suspend fun markInstalled(id: Long) {
        // Read before the status change so the file path is still available for deletion.
        val ent = dao.get(id) ?: return
        dao.setStatus(id, DownloadStatus.INSTALLED)
        if (settings.current().deleteAfterInstall) File(ent.filePath).delete()
        Notifications.cancelFor(context, id)
    }

    // region Scheduling --------------------------------------------------------------------------

    internal suspend fun schedule() {
        scheduleLock.withLock {
            val s = settings.current()
            val net = network.current()
            val active = dao.getActive()
            val running = jobs.keys
            // jobs.keys is a live view, so running includes every job still registered, even one
            // that is finishing.
            val capacity = s.parallelDownloads - running.size
            // Returning here still releases the lock, because withLock unlocks when its block
            // exits.
            if (capacity <= 0) return
            val candidates = active
                .filter { it.id !in running }
                .filter {
                    // Only waiting-network rows are gated here; a queued row on a bad network is
                    // launched and then parked by runDownload.
                    val netOk = net.canDownload(s.wifiOnly)
                    it.status == DownloadStatus.QUEUED ||
                        (it.status == DownloadStatus.WAITING_NETWORK && netOk)
                }
                .take(capacity)
            for (e in candidates) launchJob(e.id)
        }
    }

    private fun launchJob(id: Long) {
        // LAZY start lets the job be stored in jobs before it can run, so a job that finishes at
        // once cannot have its completion handler remove the entry before it is added and leave a
        // stale one behind.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                runDownload(id)
            } catch (_: CancellationException) {
                withContext(NonCancellable) {
                    // Settle the row according to why the job was stopped.
                    when (stopReasons.remove(id)) {
                        StopReason.CANCEL -> {
                            dao.get(id)?.let { File(it.filePath).delete() }
                            dao.delete(id)
                            Notifications.cancelFor(context, id)
                        }
                        StopReason.PAUSE -> dao.setStatus(id, DownloadStatus.PAUSED)
                        // No recorded reason means something other than pause or cancel stopped
                        // the job, so the row goes back to the queue.
                        null -> dao.setStatus(id, DownloadStatus.QUEUED)
                    }
                }
            }
        }
        jobs[id] = job
        job.invokeOnCompletion {
            jobs.remove(id)
            // The completion handler cannot suspend, so scheduling runs in its own coroutine and
            // waits on scheduleLock there.
            scope.launch { schedule() } // refill the slot that just freed up
        }
        job.start()
    }

    // endregion

    // region Download loop -----------------------------------------------------------------------

    private suspend fun runDownload(id: Long) {
        val s = settings.current()
        var ent = dao.get(id) ?: return
        // Starts from the stored retryCount, so the retry budget carries across restarts; retry()
        // resets it to 0.
        var attempt = ent.retryCount
        var linkRefreshedThisRun = false
        while (true) {
            currentCoroutineContext().ensureActive()
            // Never burn a retry on a network that isn't there.
            val net = network.current()
            // Here wifiOnly also parks queued rows, which schedule launched without checking the
            // network.
            if (!net.canDownload(s.wifiOnly)) {
                dao.setStatus(id, DownloadStatus.WAITING_NETWORK)
                return
            }
            // Re-read the row on every pass; a refresh or retry may have changed it.
            ent = dao.get(id) ?: return
            try {
                dao.setStatus(id, DownloadStatus.RUNNING)
                // Only bother with a link refresh if the one we have is getting old.
                if (System.currentTimeMillis() - ent.linkFetchedAt > LINK_MAX_AGE_MS) {
                    ent = refreshLink(ent)
                    linkRefreshedThisRun = true
                }
                withContext(Dispatchers.IO) { transfer(this@DownloadRepository, ent) }
                finish(id, s.verifySha, s.autoInstall)
                return
            } catch (e: CancellationException) {
                // Rethrown so the generic Exception catch below cannot treat a pause or cancel as
                // a failed attempt; launchJob settles the row.
                throw e
            } catch (e: LinkExpiredException) {
                // One forced refresh, then count the failure as a retry.
                if (!linkRefreshedThisRun) {
                    // A failed refresh is only logged; the loop then tries again with the link the
                    // row already holds.
                    runCatching { refreshLink(ent) }.onFailure { Log.w(TAG, "link refresh failed", it) }
                    linkRefreshedThisRun = true
                } else {
                    attempt++
                    if (!handleRetry(id, attempt, s.autoRetry, s.retryCount, e)) return
                    linkRefreshedThisRun = false
                }
            } catch (e: FatalDownloadException) {
                fail(id, e.message)
                return
            } catch (e: Exception) {
                Log.w(TAG, "download $id error", e)
                // A failure while offline is not the file's fault — don't consume the retry budget.
                if (!network.current().online) {
                    dao.setStatus(id, DownloadStatus.WAITING_NETWORK)
                    return
                }
                attempt++
                if (!handleRetry(id, attempt, s.autoRetry, s.retryCount, e)) return
            }
        }
    }

    /** @return true to go around again. */
    private suspend fun handleRetry(id: Long, attempt: Int, auto: Boolean, max: Int, e: Exception): Boolean {
        // With max 3, attempts 1 to 3 retry and attempt 4 fails the download.
        if (!auto || attempt > max) { fail(id, e.message); return false }
        dao.get(id)?.let {
            dao.update(it.copy(status = DownloadStatus.RETRYING, error = e.message, retryCount = attempt, updatedAt = System.currentTimeMillis()))
        }
        // 2s, 4s, 8s … capped at 60s.
        delay((2_000L shl (attempt - 1)).coerceAtMost(60_000L))
        return true
    }

    private suspend fun fail(id: Long, message: String?) {
        dao.setStatus(id, DownloadStatus.FAILED, message)
        val s = settings.current()
        if (!s.notifDownloads) return
        dao.get(id)?.let { Notifications.downloadFailed(context, it, message) }
    }

    /** Re-resolves the download link from the CDN page and persists the fresh URL. */
    private suspend fun refreshLink(ent: DownloadEntity): DownloadEntity {
        val info = site.cdn(ent.cdnUrl)
        val fresh = ent.copy(
            directUrl = info.directUrl,
            sha256 = ent.sha256 ?: info.sha256,
            packageName = ent.packageName ?: info.packageName,
            linkFetchedAt = System.currentTimeMillis(),
        )
        dao.update(fresh)
        return fresh
    }

    private suspend fun finish(id: Long, verify: Boolean, autoInstall: Boolean) {
        var ent = dao.get(id) ?: return
        val file = File(ent.filePath)
        if (verify && !ent.sha256.isNullOrBlank()) {
            dao.setStatus(id, DownloadStatus.VERIFYING)
            val actual = sha256(file)
            if (!actual.equals(ent.sha256, ignoreCase = true)) {
                // Deleting the file makes the next transfer find nothing on disk and start without
                // a Range header.
                file.delete()
                // All the way back to the start — the next run must re-download from byte 0.
                dao.update(ent.copy(totalBytes = 0, status = DownloadStatus.FAILED, error = "checksum", updatedAt = System.currentTimeMillis()))
                val s = settings.current()
                if (s.notifDownloads) Notifications.downloadFailed(context, ent, "SHA-256")
                return
            }
        }
        // Prefer the package name read from the APK itself.
        val pkg = if (ent.ext == "apk") {
            runCatching {
                // getPackageArchiveInfo returns null for a file it cannot parse; failures fall
                // back to the stored package name.
                context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.packageName
            }.getOrNull() ?: ent.packageName
        } else ent.packageName
        ent = ent.copy(status = DownloadStatus.COMPLETED, error = null, packageName = pkg, speedBps = 0, updatedAt = System.currentTimeMillis())
        dao.update(ent)
        // Track the app; self-updates are skipped.
        if (pkg != null && !ent.postUrl.startsWith(SELF_UPDATE_PREFIX)) {
            tracked.upsert(
                TrackedAppEntity(
                    packageName = pkg, postUrl = ent.postUrl, title = ent.title,
                    icon = ent.icon, siteVersion = ent.version,
                ),
            )
        }
        val s = settings.current()
        // isForeground reads the lifecycle on the main thread.
        val inForeground = isForeground()
        // Auto-install only while the app is in the foreground; otherwise just notify.
        if (autoInstall && inForeground && installerProvider().canInstall()) {
            // An install that cannot start leaves the user the done notification to install from.
            runCatching { installerProvider().install(id).getOrThrow() }
                .onFailure { if (s.notifDownloads) Notifications.downloadDone(context, ent) }
        } else if (s.notifDownloads) {
            Notifications.downloadDone(context, ent)
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                md.update(buf, 0, n)
            }
        }
        // Lower-case hex, 64 characters; finish compares it ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // endregion

    /** A collision-free file in the download dir: `Name.apk`, `Name (1).apk`, … */
    private fun uniqueFile(name: String): File {
        val clean = SiteParser.sanitizeFileName(name)
        val dir = downloadDir
        var f = File(dir, clean)
        var n = 1
        // For a name with no dot this is the whole name and ext is empty, giving "Name (1)", "Name
        // (2)" and so on.
        val base = clean.substringBeforeLast('.')
        val ext = clean.substringAfterLast('.', "")
        // The file is created here, empty, so a second download of the same name queued before
        // the first transfer writes gets the next name.
        while (!f.createNewFile()) {
            f = File(dir, if (ext.isNotEmpty()) "$base ($n).$ext" else "$base ($n)")
            n++
        }
        return f
    }

    /** Version of an installed package, or null when the name is blank or it isn't installed. */
    fun installedVersion(pkg: String?): String? {
        if (pkg.isNullOrBlank()) return null
        return try {
            // API 33 and later take PackageInfoFlags; older releases use the int-flag overload.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") context.packageManager.getPackageInfo(pkg, 0)
            }
            // An installed package with no versionName gives "", which stays distinct from null
            // for a package that is not installed.
            info.versionName ?: ""
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    companion object {
        private const val TAG = "Downloads"

        /** Direct links older than this are refreshed before a transfer. */
        private const val LINK_MAX_AGE_MS = 45L * 60 * 1000

        /** Minimum time between progress writes during a transfer. */
        internal const val PROGRESS_INTERVAL_MS = 700L

        /** Synthetic postUrl marking a download as a self-update installer. */
        const val SELF_UPDATE_PREFIX = "privavik://self-update/"
    }
}
