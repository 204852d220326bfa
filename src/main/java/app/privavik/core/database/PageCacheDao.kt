/*
 * Room queries for a JSON page cache keyed by string, pruned by timestamp or cleared whole.
 */
package app.privavik.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface PageCacheDao {
    @Query("SELECT * FROM page_cache WHERE key = :key") suspend fun get(key: String): PageCacheEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(entity: PageCacheEntity)
    /**
     * The comparison is strict, so rows stamped exactly at the cutoff are kept.
     */
    @Query("DELETE FROM page_cache WHERE time < :before") suspend fun deleteOlderThan(before: Long)
    @Query("DELETE FROM page_cache") suspend fun clear()
}
