/*
 * History row keyed by query text; time defaults to the construction moment.
 */
package app.privavik.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_history") data class SearchHistoryEntity(
    @PrimaryKey val query: String,
    val time: Long = System.currentTimeMillis(),
)
