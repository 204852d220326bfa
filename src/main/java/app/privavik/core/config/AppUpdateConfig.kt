/*
 * Serializable description of an available app update.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent.
 */
@Serializable
data class AppUpdateConfig(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val apkUrl: String = "",
    val changelog: String = "",
    val force: Boolean = false,
    val minVersionCode: Int = 0,
)
