/*
 * Cache row holding one JSON string per unique key, stamped at construction time.
 */
package app.privavik.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "page_cache") data class PageCacheEntity(
    @PrimaryKey val key: String,
    val json: String,
    val time: Long = System.currentTimeMillis(),
)
