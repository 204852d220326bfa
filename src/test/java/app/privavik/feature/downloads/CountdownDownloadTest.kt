/*
 * Runs the countdown-to-install flow against a MockWebServer that serves a CDN page and a random
 * APK body. One composition swaps from CountdownScreen to DownloadsScreen when the view-downloads
 * action fires. The CDN page is rebuilt per request and embeds pageSha, so a test can change the
 * advertised checksum before starting, and the outcome shows whether the download matched it. The
 * outcome is read from the container's downloads flow, polled while idling the main looper, and
 * the Downloads tabs are checked afterwards. Ad dialogs are taken from ShadowDialog and dismissed
 * in order.
 */
package app.privavik.feature.downloads

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.database.DownloadEntity
import app.privavik.core.database.DownloadStatus
import app.privavik.feature.countdown.CountdownScreen
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The countdown page against a local site (its download page and the APK): a rewarded ad skips the
 * wait, Start downloads after the interstitial, and the Downloads screen shows the row; a good file
 * is completed and installs through the PackageInstaller, a file with another checksum fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CountdownDownloadTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The real application, so the tests use its container, database and ad setup.
     */
    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    /**
     * Seeded with 7, so every run serves the same 200,000 bytes.
     */
    private val payload = Random(7).nextBytes(200_000)
    /**
     * Volatile because cdnPage reads it on the server thread; it starts as the true hash of
     * payload.
     */
    @Volatile private var pageSha = sha256(payload)
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Online on wifi, so the queue runs.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // NetworkCapabilities offers no public way to add a transport, so its shadow adds wifi.
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Registered for cm.activeNetwork, so a capability query for the current network sees
        // wifi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                // cdnPage() runs on every request, so a pageSha set at the start of a test is what
                // the page advertises.
                CDN -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(cdnPage())
                // The body is exactly payload, so the file hashes to the initial pageSha.
                FILE -> MockResponse().setBody(Buffer().write(payload))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun startDownloadsWholeFileThenInstalls() {
        startFromCountdown()
        // Waits for either end state, so a failed download shows up as a status mismatch and not
        // as a timeout.
        val row = awaitRow(DownloadStatus.COMPLETED, DownloadStatus.FAILED)
        assertEquals(DownloadStatus.COMPLETED, row.status)
        assertNull(row.error)
        // A byte-for-byte comparison, so a partial file fails even if its status says completed.
        assertArrayEquals(payload, File(row.filePath).readBytes())

        compose.onNodeWithText(text(R.string.tab_completed)).performClick()
        waitForText("Test App")
        waitForText(text(R.string.install))

        // Install hands the file to a PackageInstaller session.
        // Taken first: Robolectric keeps sessions on the first PackageInstaller it hands out.
        val installer = app.packageManager.packageInstaller
        // Lets the app pass its install-permission check before Install is tapped.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(text(R.string.install)).performClick()
        // Passes once any session exists on the installer fetched above.
        compose.waitUntil(10_000) { installer.allSessions.isNotEmpty() }
    }

    @Test
    fun fileWithOtherChecksumFails() {
        // Changing the first byte of a copy gives a different digest, so the page advertises a
        // hash the served bytes never match; payload itself is untouched.
        pageSha = sha256(payload.copyOf().also { it[0] = (it[0] + 1).toByte() })
        startFromCountdown()
        val row = awaitRow(DownloadStatus.COMPLETED, DownloadStatus.FAILED)
        assertEquals(DownloadStatus.FAILED, row.status)
        // The stored error code for a hash mismatch, which the Failed tab shows as
        // R.string.checksum_failed.
        assertEquals("checksum", row.error)

        compose.onNodeWithText(text(R.string.tab_failed)).performClick()
        waitForText(text(R.string.checksum_failed))
    }

    /** Countdown page: skip the wait with the rewarded ad, Start, close the interstitial, open Downloads. */
    private fun startFromCountdown() {
        compose.setContent {
            // State local to the composition, so onOpenDownloads can swap screens without any
            // navigation.
            var screen by remember { mutableIntStateOf(0) }
            if (screen == 0) {
                CountdownScreen(
                    postUrl = server.url("/1-test-app.html").toString(),
                    cdnUrl = server.url(CDN).toString(),
                    title = "Test App", icon = "", version = "1.2.3", size = "", fileTitle = "",
                    onBack = {}, onOpenDownloads = { screen = 1 },
                )
            } else {
                DownloadsScreen(onOpenPost = { _, _, _ -> }, onUpdates = {})
            }
        }
        waitForText(text(R.string.skip_with_ad))
        compose.onNodeWithText(text(R.string.skip_with_ad)).performClick()
        // The rewarded ad's dialog is kept so the next closeAd can require a different dialog for
        // the interstitial.
        val rewarded = closeAd(null)
        // The start button appears once the rewarded ad has skipped the wait.
        waitForText(text(R.string.start_download))
        // Robolectric's clock starts near 0, inside the interstitials' minimum interval.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        compose.onNodeWithText(text(R.string.start_download)).performClick()
        // Passing the rewarded dialog makes closeAd fail if Start showed no new dialog.
        closeAd(rewarded)
        waitForText(text(R.string.view_downloads))
        compose.onNodeWithText(text(R.string.view_downloads)).performClick()
    }

    /** Dismisses the stand-in ad dialog that test mode shows (a new one after [previous]). */
    private fun closeAd(previous: Dialog?): Dialog {
        compose.waitForIdle()
        // Returns the most recently shown dialog, which is still the old one if no new ad has
        // opened.
        val dialog = ShadowDialog.getLatestDialog()
        // With previous null, any dialog passes; otherwise the same dialog twice means the
        // expected ad never appeared.
        assertNotSame(previous, dialog)
        dialog.dismiss()
        // Idling the main looper lets the dismiss callbacks run before the next wait for text.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun awaitRow(vararg end: DownloadStatus): DownloadEntity {
        var row: DownloadEntity? = null
        // Each poll idles the main looper, so work posted back to it can progress between checks.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // singleOrNull gives null before the row exists and also when more than one row is
            // stored, so the wait ends only with exactly one row.
            val r = runBlocking { app.container.downloads.observeAll().first() }.singleOrNull()
            row = r
            r != null && r.status in end
        }
        // waitUntil returns only once the predicate held, which needs a non-null row; a timeout
        // throws before this line.
        return row!!
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun text(id: Int): String = app.getString(id)

    /**
     * Built fresh per request, so it carries the current pageSha and the server's absolute file
     * URL.
     */
    private fun cdnPage(): String = """
        <html><body>
        <h1 class="nx-cdn__title">Test App</h1>
        <div data-file="test-app.apk"><a class="nx-cdn__link" href="${server.url(FILE)}">Download</a></div>
        <div class="nx-cdn__specs">
          <dl class="nx-specs__row"><dt>Version</dt><dd>1.2.3</dd></dl>
          <dl class="nx-specs__row"><dt>Package</dt><dd>com.test.app</dd></dl>
          <dl class="nx-specs__row"><dt>SHA-256</dt><dd><code>$pageSha</code></dd></dl>
        </div>
        </body></html>
    """.trimIndent()

    /**
     * Lower-case hex with two digits per byte, 64 characters for SHA-256, the same form the page
     * carries.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CDN = "/download/1/"
        const val FILE = "/files/test-app.apk"
    }
}
