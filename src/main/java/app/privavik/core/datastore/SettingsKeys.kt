/*
 * Defines the typed preference keys, one per stored setting, that SettingsRepository reads and
 * writes. Each key's string name is what gets persisted, so renaming one leaves values saved under
 * the old name unread.
 */
package app.privavik.core.datastore

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object SettingsKeys {
    val theme = stringPreferencesKey("theme")
    val dynamic = booleanPreferencesKey("dynamic_color")
    val grid = booleanPreferencesKey("grid_layout")
    val hq = booleanPreferencesKey("hq_images")
    val contentLang = stringPreferencesKey("content_lang")
    val wifiOnly = booleanPreferencesKey("wifi_only")
    val parallel = intPreferencesKey("parallel")
    val autoRetry = booleanPreferencesKey("auto_retry")
    val retryCount = intPreferencesKey("retry_count")
    val autoInstall = booleanPreferencesKey("auto_install")
    val deleteAfter = booleanPreferencesKey("delete_after_install")
    val verifySha = booleanPreferencesKey("verify_sha")
    val notifUpdates = booleanPreferencesKey("notif_updates")
    val notifDownloads = booleanPreferencesKey("notif_downloads")
    val notifNew = booleanPreferencesKey("notif_new")
    /**
     * Stored as a Long; the repository reads a missing value as 0L.
     */
    val lastUpdateCheck = longPreferencesKey("last_update_check")
    /**
     * Not mapped into AppSettings; the repository touches this key only through
     * incrementDetailOpens.
     */
    val detailOpens = intPreferencesKey("detail_opens")
    /**
     * Kept out of AppSettings and read on its own by skippedAppVersion, which treats an absent
     * value as 0.
     */
    val skippedVersion = intPreferencesKey("skipped_app_version")
}
