/*
 * Drives SettingsScreen under Robolectric against the app's real container and checks two effects
 * that reach past the screen. The backend stubs start once for the class, while each test gets its
 * own MockWebServer that records what the app requests. The first test points the remote config's
 * site at that server and refreshes until the app sees it. It then picks Russian and reads the
 * request made by the site's home fetch. The second test fakes a cellular network and turns
 * wifi-only on. It then enqueues a download and expects it to park in WAITING_NETWORK without
 * touching the server.
 */
package app.privavik.feature.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.database.DownloadStatus
import app.privavik.core.model.CdnInfo
import app.privavik.core.util.Loadable
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The settings rows that act outside the screen, with AppContainer's real classes: the content
 * language moves the next site request to the Russian site and header, wifi-only keeps a download
 * waiting on a mobile network.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRowsTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    /**
     * A getter, so each use reads the application's container as it is at that moment rather than
     * one captured when the test object was built.
     */
    private val c get() = app.container
    /**
     * No test calls start(); MockWebServer starts itself on its first url() call, which both tests
     * make before anything could reach it.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // The settings store outlives the test.
        runBlocking { c.settings.setContentLanguage("en"); c.settings.setWifiOnly(false) }
        // Shut down after the settings are reset, so any request those writes trigger cannot land
        // on a server that is already closed.
        server.shutdown()
    }

    @Test
    fun russianContentLanguageTakesTheNextSiteRequestToTheRussianSite() {
        // The config's site on a recording server: EN under en/, RU at the root, as the stubs have it.
        val saved = stubs.config.json["site"].toString()
        stubs.config.patch("""{"site":{"en":{"base":"${server.url("/en/")}"},"ru":{"base":"${server.url("/")}"}}}""")
        try {
            compose.waitUntil(20_000) { runBlocking { c.config.refresh(10_000) }.siteFor("ru").base == server.url("/").toString() }
        } finally {
            // Runs even when the wait times out, so the stub's site block goes back to the saved
            // JSON text for any later test.
            stubs.config.patch("""{"site":$saved}""")
        }
        // The only queued answer, a bare page; the test checks the request, not what the app makes
        // of the page.
        server.enqueue(MockResponse().setBody("<html></html>"))
        showSettings()
        pick(R.string.settings_content_language, R.string.lang_russian)
        // The pick is written asynchronously, so the test waits for the stored value before
        // fetching; fetching earlier could still use "en".
        compose.waitUntil(10_000) { runBlocking { c.settings.current().contentLanguage } == "ru" }

        // Any state other than Loading will do, success or error, because the recorded request is
        // what gets checked.
        runBlocking { c.site.home().first { it !is Loadable.Loading } }
        // takeRequest gives null after 10 seconds, and the !! turns a missing request into a test
        // failure.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        // "/" proves the Russian base was used, since the English base would have produced "/en/".
        assertEquals("/", request.path)
        assertTrue(request.getHeader("Accept-Language")!!.startsWith("ru-RU"))
    }

    @Test
    fun wifiOnlyKeepsADownloadWaitingOnAMobileNetwork() {
        // Set before the screen is shown, so the download below sees a cellular-only active
        // network.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        showSettings()
        val wifiOnly = text(R.string.settings_wifi_only)
        row(R.string.settings_wifi_only).performClick()
        // The row counts as on only when a node with its title is also selected; waiting on the
        // click alone could race the settings write.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(wifiOnly) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

        val file = server.url("/files/app.apk").toString()
        val info = CdnInfo(file, "app.apk", "Test App", "", "1.0", "", null, null, null, emptyList())
        val id = runBlocking { c.downloads.enqueue(server.url("/1-app.html").toString(), file, "Test App", "", "1.0", info) }
        // Read straight from the DAO, since the status lives in the database and not on this
        // screen.
        compose.waitUntil(10_000) { runBlocking { c.downloads.dao.get(id) }?.status == DownloadStatus.WAITING_NETWORK }
        // Zero requests means neither the page URL nor the file URL was fetched while waiting.
        assertEquals(0, server.requestCount)
    }

    private fun showSettings() = compose.setContent { SettingsScreen(onInfo = {}, onCheckUpdate = {}) }

    /** A settings row, scrolled into view. */
    private fun row(title: Int): SemanticsNodeInteraction {
        // onNode expects exactly one scrollable-to-index node, so this holds only while the screen
        // has a single lazy list.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(title)))
        return compose.onNodeWithText(text(title))
    }

    /** Opens a row's dialog and picks an option. */
    private fun pick(row: Int, option: Int) {
        row(row).performClick()
        // The dialog composes after the click, so its option text may not exist yet when the click
        // returns.
        waitForText(text(option))
        compose.onNodeWithText(text(option)).performClick()
    }

    private fun network(transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(transport)
        // Only the active network gets the cellular capabilities; other networks keep whatever
        // Robolectric gives them.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun text(id: Int) = app.getString(id)

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
