/*
 * Room access to search history, observed as a live list ordered newest first, with single-query
 * and full deletion.
 */
package app.privavik.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface SearchHistoryDao {
    @Query("SELECT * FROM search_history ORDER BY time DESC")
    fun observeRecent(): Flow<List<SearchHistoryEntity>>
    /**
     * The query text is the key, so saving a repeat replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: SearchHistoryEntity)
    @Query("DELETE FROM search_history") suspend fun clear()
    @Query("DELETE FROM search_history WHERE query = :query") suspend fun delete(query: String)
}
