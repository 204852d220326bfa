package app.privavik.core.download

import app.privavik.core.database.DownloadEntity
import app.privavik.core.util.Format
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Performs the byte transfer for one download row, with resume. Streams
 * response -> file through a 64KB buffer, appending if the server honored
 * the Range request (HTTP 206), and flushing progress.
 *
 * It iterates instead of using `.copyTo()` so that `ensureActive()` is checked
 * between reads and pause/cancel actually stops a transfer.
 *
 * A 401/403 on the direct link throws LinkExpiredException.
 */
internal suspend fun CoroutineScope.transfer(repository: DownloadRepository, entity: DownloadEntity) {
    val file = File(entity.filePath)
    file.parentFile?.mkdirs()
    // The bytes already on disk are the resume point, and they are sent as the Range start.
    var offset = if (file.exists()) file.length() else 0L

    val request = Request.Builder()
        .url(entity.directUrl)
        .apply { if (offset > 0) header("Range", "bytes=$offset-") }
        .build()

    var downloaded = offset
    var speed = 0L
    var windowBytes = 0L
    var windowStart = 0L
    var lastFlush = 0L   // last DB write

    repository.http.files.newCall(request).execute().use { response ->
        // The direct link is no longer accepted.
        if (response.code == 401 || response.code == 403) throw LinkExpiredException()
        if (response.code == 416) {
            // Range not satisfiable. With no partial, or a partial shorter than a
            // known total size, drop the partial and fail. Otherwise (partial at or
            // beyond the known size, or size unknown) record it as complete.
            if (offset <= 0L) {
                file.delete()
                throw IOException("HTTP ${response.code}")
            }
            if (entity.totalBytes > 0 && offset < entity.totalBytes) {
                file.delete()
                throw IOException("HTTP ${response.code}")
            }
            repository.dao.setProgress(entity.id, offset, offset, 0)
            return
        }
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

        val body = response.body ?: throw IOException("Empty body")
        // Resume ONLY if the server actually used the Range (206). If it
        // answered 200 (the whole entity), appending would duplicate the
        // already-downloaded prefix. In that case truncate and write from scratch.
        val resume = response.code == 206 && offset > 0
        if (!resume) {
            offset = 0L
            // The file will be truncated, so progress restarts from zero too.
            downloaded = 0
        }

        // For a 206 the total is taken from Content-Range ("bytes a-b/total"),
        // falling back to offset + the length of this body. For a 200 the body
        // is the whole entity.
        val total = if (response.code == 206) {
            val full = response.header("Content-Range")
            // Example: "bytes 100-199/500" gives 500. A "*" or a missing header falls back to the
            // offset plus the body length.
            full?.substringAfter('/')?.toLongOrNull() ?: (offset + body.contentLength())
        } else {
            body.contentLength()
        }

        // Fail with a dedicated reason if what is left to download does not
        // fit in the free space of the download directory.
        val remainingBytes = total - offset
        // Checked only when the total is known. Otherwise the transfer proceeds unchecked.
        if (total > 0 && repository.downloadDir.usableSpace < remainingBytes) {
            throw FatalDownloadException("space:${Format.bytes(remainingBytes)}")
        }

        // Start the speed window here so that connecting and the headers are not counted as
        // transfer time.
        windowStart = System.currentTimeMillis()
        repository.dao.setProgress(entity.id, downloaded, total, 0)

        // `append` only if we actually resume; otherwise truncate and write
        // from the start (never duplicate by appending to an "ignored Range").
        FileOutputStream(file, resume).use { output ->
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()      // cancellation point
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    downloaded += read
                    windowBytes += read

                    val now = System.currentTimeMillis()
                    val window = now - windowStart
                    if (window >= 1_000) {
                        // Bytes per second over the window. Example: 3000 bytes in 1500 ms gives
                        // 2000.
                        val measured = windowBytes * 1000 / window
                        // Blend the new sample 60/40 with the previous speed; the first sample is
                        // taken as is. Example: speed 1000, measured 2000 gives (6000 + 8000) / 10
                        // = 1400 B/s.
                        speed = if (speed == 0L) measured else (speed * 6 + measured * 4) / 10
                        windowBytes = 0
                        windowStart = now
                    }
                    // Database writes are limited to one per 700 ms. Since lastFlush starts at 0,
                    // the first read always writes.
                    if (now - lastFlush >= DownloadRepository.PROGRESS_INTERVAL_MS) {
                        lastFlush = now
                        repository.dao.setProgress(entity.id, downloaded, total, speed)
                    }
                }
            }
            // Durability: flush the OS write buffer to disk before the final
            // progress update. FileOutputStream.close() (via .use) only flushes
            // to the OS, not the disk.
            output.fd.sync()
        }

        // With an unknown total, the bytes received are recorded as the total so the row reads
        // complete.
        repository.dao.setProgress(entity.id, downloaded, if (total > 0) total else downloaded, 0L)

        // If the total size is known, verify that what we received reached it:
        // a connection cut short leaves the partial with fewer bytes than the entity.
        if (total > 0 && downloaded < total) {
            throw IOException("Connection closed early ($downloaded/$total)")
        }
    }
}
