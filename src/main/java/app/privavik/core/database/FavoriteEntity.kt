/*
 * A favorite app stored as a flat row. It converts to and from AppItem, and badges are kept as a
 * comma-separated string of enum names.
 */
package app.privavik.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.privavik.core.model.AppItem
import app.privavik.core.model.Badge

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val url: String,
    val title: String,
    val icon: String,
    val version: String,
    val category: String,
    val badges: String,
    val addedAt: Long = System.currentTimeMillis(),
) {
    fun toItem(): AppItem = AppItem(
        url = url,
        title = title,
        icon = icon,
        version = version,
        category = category,
        badges = badges.split(',').mapNotNull { runCatching { Badge.valueOf(it) }.getOrNull() },
    )

    companion object {
        fun from(item: AppItem) = FavoriteEntity(
            url = item.url,
            title = item.title,
            icon = item.icon,
            version = item.version,
            category = item.category,
            badges = item.badges.joinToString(",") { it.name },
        )
    }
}
