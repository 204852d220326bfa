/*
 * Renders CustomAppScreen for backend app 9001 from the shared stubs, then swaps in
 * CountdownScreen once its download button reports a CustomDownload. A snapshot state holds that
 * download, so setting it from the click recomposes the content into the countdown with the
 * download's fields. The test checks the download's post and CDN URLs and then waits for the
 * countdown's download_apk text.
 */
package app.privavik.feature.customapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.feature.countdown.CountdownScreen
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A backend-listed app's page, and its download going to the countdown like any app's. */
@RunWith(RobolectricTestRunner::class)
class CustomAppScreenTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        /**
         * Every test class shares the same stub servers, started once per JVM.
         */
        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()

    @Test
    fun pageOpensAndDownloadReachesCountdown() {
        // Snapshot state, so the assignment in onDownload recomposes the content.
        var download by mutableStateOf<CustomDownload?>(null)
        compose.setContent {
            // Read into a local so the null check smart-casts it for the countdown branch.
            val d = download
            if (d == null) {
                CustomAppScreen(9001, onBack = {}, onDownload = { download = it }, onScreenshots = { _, _ -> }, onDownloads = {})
            } else {
                CountdownScreen(d.postUrl, d.cdnUrl, d.title, d.icon, d.version, d.size, d.title, onBack = {}, onOpenDownloads = {})
            }
        }
        // Waits for the stubbed app's name, which appears once the page has loaded.
        waitForText("Harbor Tycoon")
        // A substring match also finds labels that wrap the download text, and hasClickAction
        // narrows the match to the button.
        compose.onNode(hasText(app.getString(R.string.download), substring = true) and hasClickAction()).performClick()
        // The CDN URL is expected as "direct:" followed by the stub API base and files/.
        assertTrue(download!!.cdnUrl.startsWith("direct:${stubs.apiBase}files/"))
        // The post URL is the app's own deep link for id 9001.
        assertTrue(download!!.postUrl == "privavik://app/9001")
        waitForText(app.getString(R.string.download_apk))
    }

    /**
     * Polls for up to 20 s until any node shows the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
