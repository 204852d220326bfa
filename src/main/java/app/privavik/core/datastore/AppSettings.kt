/*
 * Immutable snapshot of user preferences whose defaults give light theme, no dynamic color or
 * grid, English content, two parallel downloads, three retries, auto-install, SHA verification and
 * every notification on.
 */
package app.privavik.core.datastore

data class AppSettings(
    val theme: ThemeMode = ThemeMode.LIGHT,
    val dynamicColor: Boolean = false,
    val gridLayout: Boolean = false,
    val highQualityImages: Boolean = false,
    val contentLanguage: String = "en",
    val wifiOnly: Boolean = false,
    val parallelDownloads: Int = 2,
    val autoRetry: Boolean = true,
    val retryCount: Int = 3,
    val autoInstall: Boolean = true,
    val deleteAfterInstall: Boolean = false,
    val verifySha: Boolean = true,
    val notifUpdates: Boolean = true,
    val notifDownloads: Boolean = true,
    val notifNew: Boolean = true,
    val lastUpdateCheck: Long = 0,
)
