/*
 * States of a download. isActive and isFinished group them, and the SQL filters in DownloadDao
 * repeat these names as text.
 */
package app.privavik.core.database

/** Lifecycle of a download entry. */
enum class DownloadStatus {
    QUEUED,
    RUNNING,
    PAUSED,
    WAITING_NETWORK,
    RETRYING,
    VERIFYING,
    COMPLETED,
    FAILED,
    CANCELLED,
    INSTALLED;

    /**
     * PAUSED is not active here, unlike in DownloadDao.getActive.
     */
    val isActive get() = this == QUEUED || this == RUNNING ||
            this == WAITING_NETWORK || this == RETRYING || this == VERIFYING

    val isFinished get() = this == COMPLETED || this == INSTALLED
}
