package app.privavik.data

import app.privavik.core.database.TrackedAppDao
import app.privavik.core.database.TrackedAppEntity
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.download.DownloadRepository
import app.privavik.core.util.Format
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The "does any installed app have a newer mod on the site?" check, joining the tracked-app
 * store with [SiteRepository] and the installed versions.
 */
class UpdatesRepository(
    private val dao: TrackedAppDao,
    private val site: SiteRepository,
    val downloads: DownloadRepository,
    private val settings: SettingsRepository,
) {
    /** Live list of followed apps, each joined with its currently-installed version. */
    fun observe(): Flow<List<TrackedApp>> = dao.observeAll().map { list ->
        withContext(Dispatchers.IO) {
            // Entries with an update come first, then installed ones, then the rest by title
            // ascending.
            list.map { TrackedApp(it, downloads.installedVersion(it.packageName)) }.sortedWith(
                compareByDescending<TrackedApp> { it.hasUpdate }
                    .thenByDescending { it.isInstalled }
                    .thenBy { it.entity.title },
            )
        }
    }

    /** The followed entry for this mod post, or null if it isn't followed. */
    fun observeForPost(postUrl: String): Flow<TrackedApp?> = dao.observeByPost(postUrl).map { entity ->
        entity?.let { TrackedApp(it, withContext(Dispatchers.IO) { downloads.installedVersion(it.packageName) }) }
    }

    /**
     * Compares each installed followed app's site version to the installed one and persists the
     * result. The site version is refreshed from the post; on failure or a blank value the stored
     * one is kept. Returns the entries that now have an update.
     */
    suspend fun checkAll(): List<TrackedAppEntity> = withContext(Dispatchers.IO) {
        // Apps with no installed version are dropped before any site call and are not rewritten,
        // so their stored siteVersion and hasUpdate stay as last saved.
        dao.getAll().mapNotNull { entity ->
            val installed = downloads.installedVersion(entity.packageName) ?: return@mapNotNull null
            // A failed fetch or a blank version falls back to the stored siteVersion, so one
            // unreachable post does not abort the whole check.
            val siteVersion = runCatching { site.detailOnce(entity.postUrl).version }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: entity.siteVersion
            val hasUpdate = Format.isNewer(siteVersion, installed)
            val updated = entity.copy(
                siteVersion = siteVersion,
                lastChecked = System.currentTimeMillis(),
                hasUpdate = hasUpdate,
            )
            // Every installed entry is written even when nothing changed, so its lastChecked
            // always advances.
            dao.upsert(updated)
            if (hasUpdate) updated else null
        }.also { settings.setLastUpdateCheck(System.currentTimeMillis()) }
    }

    suspend fun remove(pkg: String) {
        dao.delete(pkg)
    }
}
