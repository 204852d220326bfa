/*
 * Runs DownloadRepository against a MockWebServer file host, over a real in-memory Room database.
 * Rows are seeded directly through the DAO, and then the queue is kicked. The dispatcher reads
 * three mutable fields, honourRange, served and slow, which tests set before kick to act as a
 * resuming host, a host with altered bytes, a host that ignores Range, or a slow host.
 * Robolectric's ConnectivityManager shadow supplies the network state: Wi-Fi before each test, and
 * cellular partway through the Wi-Fi-only case. Each test polls the row until it reaches an end
 * status.
 */
package app.privavik.core.download

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.config.ConfigRepository
import app.privavik.core.database.AppDatabase
import app.privavik.core.database.DownloadEntity
import app.privavik.core.database.DownloadStatus
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.model.CdnInfo
import app.privavik.core.network.Http
import app.privavik.core.network.NetworkMonitor
import app.privavik.data.SiteRepository
import app.privavik.feature.await
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * DownloadRepository's transfer against a local file host: a partial file on disk resumes with a
 * Range request and a 206, the whole file then passes its SHA-256; a file whose bytes differ from
 * the SHA-256 fails with "checksum"; a host that ignores Range rewrites the file from the start.
 * Also: two downloads of one file name get two files; a Wi-Fi-only transfer stops on mobile data.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadTransferTest {

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Seeded with 42, so the 300_000 bytes and their SHA-256 are the same on every run.
     */
    private val payload = Random(42).nextBytes(300_000)
    private val server = MockWebServer()
    private var honourRange = true
    /**
     * Rows are always seeded with payload's hash, so serving other bytes here is how the checksum
     * failure is staged.
     */
    private var served = payload
    private var slow = false
    private val cm get() = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private lateinit var db: AppDatabase
    private lateinit var repo: DownloadRepository

    @Before
    fun setUp() {
        // Online on wifi, so the queue runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_WIFI))

        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range")
                if (honourRange && range != null) {
                    // Parses only the open-ended form bytes=N-. For example, bytes=120000- gives
                    // from 120000, a body of bytes 120000 to 299999, and Content-Range bytes
                    // 120000-299999/300000.
                    val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                    return MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes $from-${served.size - 1}/${served.size}")
                        .setBody(Buffer().write(served, from, served.size - from))
                }
                // With honourRange false, a Range request still gets a 200 with the whole body.
                return MockResponse().setResponseCode(200).setBody(Buffer().write(served))
                    .apply { if (slow) throttleBody(8192, 100, TimeUnit.MILLISECONDS) }
            }
        }
        server.start()

        // In-memory, so each test starts with empty tables.
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
        val settings = SettingsRepository(ctx)
        val http = Http(ctx, userAgent = { "test" }, acceptLanguage = { "en-US" })
        val site = SiteRepository(http, ConfigRepository(ctx), settings, db.pageCache())
        repo = DownloadRepository(
            ctx, db.downloads(), db.trackedApps(), settings, site, http, NetworkMonitor(ctx),
            installerProvider = { Installer(ctx, db.downloads()) },
        )
    }

    @After
    fun tearDown() {
        // Cancelling the repository's scope first stops any transfer still running before the
        // server goes away.
        repo.scope.cancel()
        server.shutdown()
    }

    @Test
    fun partialFileResumesWithRangeAndPassesChecksum() {
        val file = File(repo.downloadDir, "resume.apk")
        // The first 120_000 bytes already on disk play the part of an interrupted earlier run.
        file.writeBytes(payload.copyOfRange(0, 120_000))
        val id = insert(file, sha256(payload))

        repo.kick()
        val done = awaitStatus(id, DownloadStatus.COMPLETED, DownloadStatus.FAILED)

        // takeRequest returns the first recorded request, which must ask for the rest of the file
        // from byte 120000.
        assertEquals("bytes=120000-", server.takeRequest().getHeader("Range"))
        assertEquals(DownloadStatus.COMPLETED, done.status)
        assertNull(done.error)
        // Both counters reach 300_000, so the resumed prefix is counted as well.
        assertEquals(payload.size.toLong(), done.downloadedBytes)
        assertEquals(payload.size.toLong(), done.totalBytes)
        assertArrayEquals(payload, file.readBytes())
    }

    @Test
    fun differentBytesFailWithChecksum() {
        // Raises the byte at index 1000 by one (toByte wraps 127 to -128), so the length still
        // matches but the hash does not.
        served = payload.copyOf().also { it[1000] = (it[1000] + 1).toByte() }
        val file = File(repo.downloadDir, "bad.apk")
        val id = insert(file, sha256(payload))

        repo.kick()
        val done = awaitStatus(id, DownloadStatus.COMPLETED, DownloadStatus.FAILED)

        // No partial file exists, so the first request asks for the whole file.
        assertNull(server.takeRequest().getHeader("Range"))
        assertEquals(DownloadStatus.FAILED, done.status)
        assertEquals("checksum", done.error)
        assertFalse(file.exists())
    }

    @Test
    fun hostIgnoringRangeRewritesFromStart() {
        honourRange = false
        val file = File(repo.downloadDir, "norange.apk")
        file.writeBytes(payload.copyOfRange(0, 50_000))
        val id = insert(file, sha256(payload))

        repo.kick()
        val done = awaitStatus(id, DownloadStatus.COMPLETED, DownloadStatus.FAILED)

        // The client still sends bytes=50000-. Comparing the full contents shows that the host's
        // 200 was written from byte 0 rather than appended.
        assertEquals("bytes=50000-", server.takeRequest().getHeader("Range"))
        assertEquals(DownloadStatus.COMPLETED, done.status)
        assertArrayEquals(payload, file.readBytes())
    }

    @Test
    fun sameFileNameQueuedTwiceGetsTwoFiles() {
        val info = CdnInfo(server.url("/files/app.apk").toString(), "twice.apk", "App", "", "1.0", "", null, null, null, emptyList())
        // Enqueues the same CdnInfo twice, both with the file name twice.apk, and reads back each
        // row's filePath through dao.get.
        val paths = List(2) { runBlocking { repo.dao.get(repo.enqueue("http://site.test/1-app.html", "http://site.test/download/1/", "App", "", "", info)) }!!.filePath }
        assertNotEquals(paths[0], paths[1])
    }

    @Test
    fun wifiOnlyTransferStopsOnMobileData() {
        // Set before kick, so the transfer starts under the Wi-Fi-only rule while the shadow still
        // reports Wi-Fi.
        runBlocking { SettingsRepository(ctx).setWifiOnly(true) }
        slow = true
        val file = File(repo.downloadDir, "wifi.apk")
        val id = insert(file, sha256(payload))
        repo.kick()
        // Waits for the first bytes, so the network switch lands mid-transfer and not before it
        // starts.
        await { runBlocking { repo.dao.get(id) }!!.downloadedBytes > 0 }

        val mobile = caps(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, mobile)
        // Each callback registered with the ConnectivityManager is invoked by hand with the
        // cellular capabilities, so listeners hear the change.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, mobile) }

        // COMPLETED also ends the wait, so a transfer that keeps going fails this assertion with
        // that status instead of timing out.
        assertEquals(DownloadStatus.WAITING_NETWORK, awaitStatus(id, DownloadStatus.WAITING_NETWORK, DownloadStatus.COMPLETED).status)
        // Had it gone on over mobile data, the whole file would be there by now.
        Thread.sleep(4_000)
        assertEquals(DownloadStatus.WAITING_NETWORK, runBlocking { repo.dao.get(id) }!!.status)
        assertTrue(file.length() < payload.size)
    }

    private fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also {
        Shadow.extract<ShadowNetworkCapabilities>(it).addTransportType(transport)
    }

    /**
     * Seeds a QUEUED row that points at the mock server, with directUrl already set and
     * linkFetchedAt set to now. The hash passed in is the one the finished file is checked
     * against.
     */
    private fun insert(file: File, sha: String): Long = runBlocking {
        repo.dao.insert(
            DownloadEntity(
                postUrl = "http://site.test/1-app.html",
                cdnUrl = "http://site.test/download/1/",
                directUrl = server.url("/files/app.apk").toString(),
                fileName = file.name,
                title = "App",
                icon = "",
                version = "1.0",
                filePath = file.absolutePath,
                status = DownloadStatus.QUEUED,
                sha256 = sha,
                linkFetchedAt = System.currentTimeMillis(),
            ),
        )
    }

    /** Polls the row, running the main looper meanwhile (the foreground check reads it). */
    private fun awaitStatus(id: Long, vararg end: DownloadStatus): DownloadEntity {
        var e: DownloadEntity? = null
        // e keeps the last row read. It is non-null on return, because a null e gives a null
        // status, which is never in end.
        await { e = runBlocking { repo.dao.get(id) }; e?.status in end }
        return e!!
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
