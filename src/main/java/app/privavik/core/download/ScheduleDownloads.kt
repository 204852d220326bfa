package app.privavik.core.download

/** Runs the repository's download scheduling. */
suspend fun DownloadRepository.scheduleDownloads() = schedule()
