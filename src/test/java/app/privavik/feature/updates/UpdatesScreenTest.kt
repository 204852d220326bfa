/*
 * Runs the Updates screen's manual check under Robolectric against the app's real container and
 * database. setUp serves one detail page from a MockWebServer and installs package PKG at version
 * 1.0 in the shadow package manager. It also stores a tracked-app row for PKG that points at that
 * page, with the same version. The test shows the screen, taps check now, then waits for the
 * version change text and an update button, which depend on the page's softwareVersion of 1.2.3.
 */
package app.privavik.feature.updates

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.database.TrackedAppEntity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Updates screen: a check against the site lists a tracked app whose site version is newer. */
@RunWith(RobolectricTestRunner::class)
class UpdatesScreenTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Any path other than PATH gets a 404, so a version can only come from PAGE.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == PATH) {
                    // The explicit charset makes the page decode as UTF-8, whatever default the
                    // reader would use.
                    MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(PAGE)
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        // Started here, before server.url(PATH) below, so the stored row carries the server's real
        // port.
        server.start()
        // Installed at 1.0 and tracked with the same site version until the check.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PKG
                versionName = "1.0"
                applicationInfo = ApplicationInfo().apply { packageName = PKG }
            },
        )
        // Blocks until the row is written, so the screen's first read already lists the tracked
        // app.
        runBlocking {
            app.container.db.trackedApps().upsert(
                TrackedAppEntity(PKG, server.url(PATH).toString(), "Test App", "", "1.0"),
            )
        }
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun checkListsAppWithNewerSiteVersion() {
        compose.setContent { UpdatesScreen(onBack = {}, onOpen = { _, _, _ -> }) }
        // The row must be on screen before the check starts, or the click could come before the
        // list loads.
        waitForText("Test App")
        compose.onNodeWithText(app.getString(R.string.check_now)).performClick()
        // Matched as the full node text, two spaces on each side of the arrow included, so a
        // change to that format breaks the wait.
        waitForText("1.0  →  1.2.3")
        compose.onNodeWithText(app.getString(R.string.update)).assertExists()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val PKG = "com.test.app"
        const val PATH = "/42-test-app.html"

        /**
         * Only the heading and the dd marked softwareVersion carry data; the class names are the
         * ones the app's page reading is expected to look for.
         */
        val PAGE = """
            <html><body>
            <h1 class="nx-detail__name">Test App</h1>
            <dl class="nx-specs__row"><dt>Version</dt><dd itemprop="softwareVersion">1.2.3</dd></dl>
            </body></html>
        """.trimIndent()
    }
}
