package app.privavik.data

import app.privavik.core.database.TrackedAppEntity
import app.privavik.core.util.Format

/**
 * A tracked app: its stored metadata plus the version currently installed
 * on the device (null if not installed).
 */
data class TrackedApp(
    val entity: TrackedAppEntity,
    val installedVersion: String?
) {
    val isInstalled: Boolean get() = installedVersion != null
    /**
     * An app that is not installed never reports an update, whatever its site version.
     */
    val hasUpdate: Boolean
        get() = installedVersion != null &&
            Format.isNewer(entity.siteVersion, installedVersion)
}
