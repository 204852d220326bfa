/*
 * Exposes the stored preferences as a stream of AppSettings and offers one suspending setter per
 * setting. The settings flow maps the raw preferences through the keys in SettingsKeys and fills
 * in a default for each absent key, so collectors never see a missing value. Writes go through
 * DataStore edit, which applies each change as one transaction, after which settings emits again.
 * The detail-open counter and the skipped version sit beside AppSettings and have their own read
 * and write paths.
 */
package app.privavik.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    /**
     * Defaults are applied only on read and never written back, so a setting follows its default
     * until its setter is first called.
     */
    val settings: Flow<AppSettings> = context.dataStore.data.map { p ->
        AppSettings(
            theme = p[SettingsKeys.theme]?.let {
                // A stored name that matches no ThemeMode constant makes valueOf throw;
                // runCatching turns that into LIGHT, the same default used when the key is absent.
                runCatching { ThemeMode.valueOf(it) }.getOrNull() ?: ThemeMode.LIGHT
            } ?: ThemeMode.LIGHT,
            dynamicColor = p[SettingsKeys.dynamic] ?: false,
            gridLayout = p[SettingsKeys.grid] ?: false,
            highQualityImages = p[SettingsKeys.hq] ?: false,
            contentLanguage = p[SettingsKeys.contentLang] ?: "en",
            wifiOnly = p[SettingsKeys.wifiOnly] ?: false,
            parallelDownloads = p[SettingsKeys.parallel] ?: 2,
            autoRetry = p[SettingsKeys.autoRetry] ?: true,
            retryCount = p[SettingsKeys.retryCount] ?: 3,
            autoInstall = p[SettingsKeys.autoInstall] ?: true,
            deleteAfterInstall = p[SettingsKeys.deleteAfter] ?: false,
            verifySha = p[SettingsKeys.verifySha] ?: true,
            notifUpdates = p[SettingsKeys.notifUpdates] ?: true,
            notifDownloads = p[SettingsKeys.notifDownloads] ?: true,
            notifNew = p[SettingsKeys.notifNew] ?: true,
            lastUpdateCheck = p[SettingsKeys.lastUpdateCheck] ?: 0L,
        )
    }

    /**
     * Takes a one-off snapshot from the first emission only, suspending until the store has been
     * read.
     */
    suspend fun current(): AppSettings = settings.first()

    /**
     * Stores the constant's name, which the theme mapping parses back with valueOf.
     */
    suspend fun setTheme(v: ThemeMode) = context.dataStore.edit { it[SettingsKeys.theme] = v.name }
    suspend fun setDynamicColor(v: Boolean) = context.dataStore.edit { it[SettingsKeys.dynamic] = v }
    suspend fun setGridLayout(v: Boolean) = context.dataStore.edit { it[SettingsKeys.grid] = v }
    suspend fun setHighQualityImages(v: Boolean) = context.dataStore.edit { it[SettingsKeys.hq] = v }
    suspend fun setContentLanguage(v: String) = context.dataStore.edit { it[SettingsKeys.contentLang] = v }
    suspend fun setWifiOnly(v: Boolean) = context.dataStore.edit { it[SettingsKeys.wifiOnly] = v }
    /**
     * Clamps into 1..3 before storing, so 5 saves 3 and 0 saves 1; the read default of 2 lies
     * inside that range.
     */
    suspend fun setParallel(v: Int) = context.dataStore.edit { it[SettingsKeys.parallel] = v.coerceIn(1, 3) }
    suspend fun setAutoRetry(v: Boolean) = context.dataStore.edit { it[SettingsKeys.autoRetry] = v }
    /**
     * Clamps into 1..10, so 0 saves 1 and 25 saves 10.
     */
    suspend fun setRetryCount(v: Int) = context.dataStore.edit { it[SettingsKeys.retryCount] = v.coerceIn(1, 10) }
    suspend fun setAutoInstall(v: Boolean) = context.dataStore.edit { it[SettingsKeys.autoInstall] = v }
    suspend fun setDeleteAfterInstall(v: Boolean) = context.dataStore.edit { it[SettingsKeys.deleteAfter] = v }
    suspend fun setVerifySha(v: Boolean) = context.dataStore.edit { it[SettingsKeys.verifySha] = v }
    suspend fun setNotifUpdates(v: Boolean) = context.dataStore.edit { it[SettingsKeys.notifUpdates] = v }
    suspend fun setNotifDownloads(v: Boolean) = context.dataStore.edit { it[SettingsKeys.notifDownloads] = v }
    suspend fun setNotifNew(v: Boolean) = context.dataStore.edit { it[SettingsKeys.notifNew] = v }
    suspend fun setLastUpdateCheck(v: Long) = context.dataStore.edit { it[SettingsKeys.lastUpdateCheck] = v }

    /**
     * Reads, adds one and writes back inside a single edit transaction, so the first call on an
     * empty store returns 1. The count is captured into n because edit returns the preferences,
     * not the new value.
     */
    suspend fun incrementDetailOpens(): Int {
        var n = 0
        context.dataStore.edit {
            n = (it[SettingsKeys.detailOpens] ?: 0) + 1
            it[SettingsKeys.detailOpens] = n
        }
        return n
    }

    /**
     * Reads the store directly rather than through settings, because this value is not part of
     * AppSettings.
     */
    suspend fun skippedAppVersion(): Int =
        context.dataStore.data.first()[SettingsKeys.skippedVersion] ?: 0

    /**
     * Overwrites any earlier value with no clamp, unlike setParallel and setRetryCount.
     */
    suspend fun setSkippedAppVersion(v: Int) = context.dataStore.edit { it[SettingsKeys.skippedVersion] = v }
}
