/*
 * Room access to tracked apps keyed by package name: live title-sorted list, one-shot full list,
 * live lookup by post URL, replace-on-conflict upsert and delete.
 */
package app.privavik.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface TrackedAppDao {
    @Query("SELECT * FROM tracked_apps ORDER BY title") fun observeAll(): Flow<List<TrackedAppEntity>>
    @Query("SELECT * FROM tracked_apps") suspend fun getAll(): List<TrackedAppEntity>
    /**
     * Emits null when no tracked app has this post URL.
     */
    @Query("SELECT * FROM tracked_apps WHERE postUrl = :postUrl") fun observeByPost(postUrl: String): Flow<TrackedAppEntity?>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: TrackedAppEntity)
    @Query("DELETE FROM tracked_apps WHERE packageName = :pkg") suspend fun delete(pkg: String)
}
