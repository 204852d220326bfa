/*
 * One download stored as a Room row, with the fractional progress and the file extension derived
 * from its stored fields.
 */
package app.privavik.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postUrl: String,
    val cdnUrl: String,
    val directUrl: String,
    val fileName: String,
    val title: String,
    val icon: String,
    val version: String,
    val filePath: String,
    val totalBytes: Long = -1,
    val downloadedBytes: Long = 0,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val error: String? = null,
    val sha256: String? = null,
    val packageName: String? = null,
    val retryCount: Int = 0,
    val speedBps: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val linkFetchedAt: Long = System.currentTimeMillis(),
) {
    /**
     * This is 0 while totalBytes is still its default of -1, or is zero. For example, 30 of 120
     * bytes gives 0.25, and any overshoot is clamped to 1.
     */
    val progress: Float
        get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f

    /**
     * A name with no dot yields "apk", and "Game.XAPK" yields "xapk".
     */
    val ext: String get() = fileName.substringAfterLast('.', "apk").lowercase()
}
