/*
 * Tracked app row keyed by package name; lastChecked defaults to 0 and hasUpdate to false.
 */
package app.privavik.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracked_apps") data class TrackedAppEntity(
    @PrimaryKey val packageName: String,
    val postUrl: String,
    val title: String,
    val icon: String,
    val siteVersion: String,
    val lastChecked: Long = 0,
    val hasUpdate: Boolean = false,
)
