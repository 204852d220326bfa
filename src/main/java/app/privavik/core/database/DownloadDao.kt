/*
 * Reads and writes rows in the downloads table. Whole rows go through insert or update, while
 * progress and status changes use narrow UPDATE queries that also stamp updatedAt. The Flow
 * queries re-emit whenever the table changes, so observers follow progress live.
 */
package app.privavik.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun get(id: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE id = :id")
    fun observe(id: Long): Flow<DownloadEntity?>

    /**
     * The status list is isActive plus PAUSED, so paused downloads come back here even though
     * DownloadStatus.isActive is false for them; oldest come first.
     */
    @Query("SELECT * FROM downloads WHERE status IN ('QUEUED','RUNNING','PAUSED','WAITING_NETWORK','RETRYING','VERIFYING') ORDER BY createdAt")
    suspend fun getActive(): List<DownloadEntity>

    /** Latest record for a post URL. */
    @Query("SELECT * FROM downloads WHERE postUrl = :postUrl ORDER BY createdAt DESC LIMIT 1")
    fun observeLatestForPost(postUrl: String): Flow<DownloadEntity?>

    /**
     * REPLACE overwrites any row that already has this id. An id of 0 lets Room generate one, and
     * the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: DownloadEntity): Long

    @Update
    suspend fun update(entity: DownloadEntity)

    /**
     * now defaults to the call time, so each progress write refreshes updatedAt, which is the
     * ordering key in findCompletedByPackage.
     */
    @Query("UPDATE downloads SET downloadedBytes = :downloaded, totalBytes = :total, speedBps = :speed, updatedAt = :now WHERE id = :id")
    suspend fun setProgress(id: Long, downloaded: Long, total: Long, speed: Long, now: Long = System.currentTimeMillis())

    @Query("UPDATE downloads SET status = :status, error = :error, updatedAt = :now WHERE id = :id")
    suspend fun setStatus(id: Long, status: DownloadStatus, error: String? = null, now: Long = System.currentTimeMillis())

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM downloads WHERE status IN ('COMPLETED','INSTALLED')")
    suspend fun clearFinished()

    @Query("SELECT * FROM downloads WHERE status IN ('COMPLETED','INSTALLED')")
    suspend fun getFinished(): List<DownloadEntity>

    /** Most recent completed file for a package. */
    @Query("SELECT * FROM downloads WHERE packageName = :pkg AND status IN ('COMPLETED','INSTALLED') ORDER BY updatedAt DESC LIMIT 1")
    suspend fun findCompletedByPackage(pkg: String): DownloadEntity?
}
