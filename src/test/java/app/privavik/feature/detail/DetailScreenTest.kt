/*
 * Drives DetailScreen in Compose against a MockWebServer that serves one fixed HTML detail page.
 * The tests check that the parsed name, version and size appear, and that tapping a file link
 * hands that link to the countdown action. The dispatcher reads the failing flag on the server's
 * thread, so a test can switch the site between answering 500 and serving the page. show() must
 * run after setUp has started the server, because server.url needs the bound port.
 */
package app.privavik.feature.detail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.privavik.R
import app.privavik.core.model.DownloadLink
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** DetailScreen against a local site: the page's facts, its download links, and a failed load. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    @get:Rule val compose = createComposeRule()

    private val server = MockWebServer()
    /**
     * Volatile because the dispatcher reads it on MockWebServer's thread while the test thread
     * writes it.
     */
    @Volatile private var failing = false
    /**
     * Written only by the onCountdown callback, so it stays null until a download link is tapped.
     */
    private var countdown: DownloadLink? = null

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Checked first, so every request gets 500 while the flag is set, including the
                // page path.
                failing -> MockResponse().setResponseCode(500)
                request.path == PATH -> MockResponse()
                    .setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody(PAGE)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun show() {
        // Resolved before setContent so the composable receives an absolute URL on the running
        // server's port.
        val url = server.url(PATH).toString()
        compose.setContent {
            DetailScreen(
                url = url,
                title = "",
                icon = "",
                actions = DetailActions(
                    onBack = {},
                    onOpen = {},
                    onCountdown = { _, link -> countdown = link },
                    onScreenshots = { _, _ -> },
                    onDownloads = {},
                ),
            )
        }
    }

    /**
     * Polls the semantics tree for up to 20 seconds, because the page arrives over a real socket
     * and not on the test thread.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTitleVersionSizeAndDownloadLinks() {
        show()
        waitForText("1.2.3")
        compose.onNodeWithText("Test App").assertIsDisplayed()
        compose.onNodeWithText("45 MB").assertIsDisplayed()
        // The file link sits below the first screen, so the scrollable node is scrolled to it
        // before assertIsDisplayed.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Test App 1.2.3 APK"))
        compose.onNodeWithText("Test App 1.2.3 APK").assertIsDisplayed().performClick()
        compose.waitForIdle()
        assertEquals(server.url("/cdn/42?id=777").toString(), countdown?.url)
    }

    @Test
    fun failedLoadShowsErrorAndRetryLoads() {
        failing = true
        show()
        // Read from resources, so the lookup follows whatever text the retry string has.
        val retry = RuntimeEnvironment.getApplication().getString(R.string.retry)
        waitForText(retry)
        // Flipped only after the error is on screen, so the first load has already failed and only
        // the retry can bring the page.
        failing = false
        compose.onNodeWithText(retry).performClick()
        waitForText("1.2.3")
        compose.onNodeWithText("Test App").assertIsDisplayed()
    }

    private companion object {
        const val PATH = "/42-test-app.html"

        /**
         * The detail__name heading, the itemprop values and the nx-file link are the parts the
         * test expects to see rendered; each spec row pairs a dt label with its dd value.
         */
        val PAGE = """
            <html><body>
            <h1 class="nx-detail__name">Test App</h1>
            <div class="nx-detail__headline">A test page</div>
            <dl class="nx-specs__row"><dt>Version</dt><dd itemprop="softwareVersion">1.2.3</dd></dl>
            <dl class="nx-specs__row"><dt>Size</dt><dd itemprop="fileSize">45 MB</dd></dl>
            <div class="nx-file">
              <a class="nx-file__link" href="/cdn/42?id=777" data-file-id="777">
                <span class="nx-file__title">Test App 1.2.3 APK</span>
                <span class="nx-file__ext">apk</span>
                <span class="nx-file__meta">APK · 45 MB</span>
              </a>
            </div>
            </body></html>
        """.trimIndent()
    }
}
