// Shared plumbing of the three stand-in servers (catalogue site, backend API, remote config): a
// JDK HttpServer bound to 127.0.0.1, answers, query parsing, file serving with Range, and the
// clock the stubs read (which tests may move forward).
package app.privavik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The time every stub reads; [shiftMs] moves it (e.g. to the next task day or past a link's lifetime). */
class StubClock {
    @Volatile var shiftMs: Long = 0
    fun now(): Long = System.currentTimeMillis() + shiftMs
}

/** A started server and its threads. */
class Served(val server: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = server.address.port
    val root: String get() = "http://127.0.0.1:$port/"
    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }
}

fun serve(name: String, port: Int, handler: (HttpExchange) -> Unit): Served {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    val n = AtomicInteger()
    val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "stub-$name-${n.incrementAndGet()}").apply { isDaemon = true }
    }
    server.executor = pool
    server.createContext("/") { ex ->
        try {
            handler(ex)
        } catch (t: Throwable) {
            runCatching { ex.text(500, "text/plain", "stub error: $t") }
        } finally {
            ex.close()
        }
    }
    server.start()
    return Served(server, pool)
}

fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

fun HttpExchange.bytes(code: Int, type: String, body: ByteArray) {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", body.size.toString())
        sendResponseHeaders(code, -1)
        return
    }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

fun HttpExchange.text(code: Int, type: String, body: String) =
    bytes(code, if (type.contains("charset")) type else "$type; charset=utf-8", body.toByteArray())

fun HttpExchange.html(code: Int, body: String) = text(code, "text/html", body)

fun HttpExchange.json(code: Int, body: String) = text(code, "application/json", body)

/** Serves [file] whole (200) or one byte range of it (206), as file hosts do; 416 for a range past the end. */
fun HttpExchange.file(file: File, type: String) {
    val len = file.length()
    responseHeaders.set("Accept-Ranges", "bytes")
    responseHeaders.set("Content-Type", type)
    responseHeaders.set("Content-Disposition", "attachment; filename=\"${file.name}\"")
    var start = 0L
    var end = len - 1
    var partial = false
    val range = requestHeaders.getFirst("Range")
    // Only a single range in the bytes unit fits this pattern. A header with several ranges, such
    // as bytes=0-1,5-6, or one in another unit leaves m null, so the whole file goes out with 200
    // and no Content-Range. An HTTP server may instead answer 206 with multipart/byteranges,
    // though HTTP also lets a server ignore Range.
    val m = range?.let { Regex("""^bytes=(\d*)-(\d*)$""").find(it.trim()) }
    if (m != null) {
        val (a, b) = m.destructured
        when {
            a.isEmpty() && b.isNotEmpty() -> { start = (len - b.toLong()).coerceAtLeast(0); partial = true }
            a.isNotEmpty() -> {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), len - 1)
                partial = true
            }
        }
        if (start >= len || start > end) {
            responseHeaders.set("Content-Range", "bytes */$len")
            sendResponseHeaders(416, -1)
            return
        }
    }
    val count = end - start + 1
    if (partial) responseHeaders.set("Content-Range", "bytes $start-$end/$len")
    val code = if (partial) 206 else 200
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", count.toString())
        sendResponseHeaders(code, -1)
        return
    }
    sendResponseHeaders(code, count)
    RandomAccessFile(file, "r").use { raf ->
        raf.seek(start)
        responseBody.use { out ->
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
            }
        }
    }
}

fun esc(s: String): String = buildString(s.length) {
    for (c in s) when (c) {
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '&' -> append("&amp;")
        '"' -> append("&quot;")
        else -> append(c)
    }
}

/** Human size as the site prints it, e.g. 1887436 -> "1.8 MB", 620 -> "0.6 KB". */
fun humanSize(bytes: Long): String = when {
    bytes >= 1024L * 1024 -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    else -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
}

fun sha256Hex(file: File): String {
    val md = java.security.MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}
