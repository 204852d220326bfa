package app.privavik.core.download

import app.privavik.core.database.DownloadStatus
import app.privavik.core.download.DownloadRepository.StopReason
import java.io.File

/**
 * Handles a stopped download: for CANCEL the file and its record are removed,
 * for any other reason the download is marked as paused.
 */
suspend fun DownloadRepository.cancelOrPause(id: Long) {
    // Removal consumes the reason, so a missing reason or repeat call pauses.
    val reason = stopReasons.remove(id)
    if (reason == StopReason.CANCEL) {
        // A failed file deletion is ignored.
        dao.get(id)?.let { File(it.filePath).delete() }
        dao.delete(id)
    } else {
        dao.setStatus(id, DownloadStatus.PAUSED)
    }
}
