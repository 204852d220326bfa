/*
 * Drives the whole app through MainActivity under Robolectric, against the stub site and backend
 * that are started once for the class. Each test refreshes the remote config, launches the
 * activity, and then waits on visible text rather than on an idle state, because screens fill in
 * only after network calls.
 */
package app.privavik

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privavik.feature.startBackendStubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app from its launcher activity, on the stubs' site and backend, as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun stubs() {
            // Runs once before any test, so every test in the class shares the same stub servers.
            startBackendStubs()
        }
    }

    /**
     * An empty compose rule sets no content of its own. It attaches to the compose hierarchy that
     * the launched activity creates, which is why launch goes through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()

    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        // Blocks until the config refresh returns, so the activity starts with it fetched.
        runBlocking { app.container.config.refresh(10_000) }
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.data = Uri.parse(link)
        return ActivityScenario.launch(intent)
    }

    /**
     * Polls the semantics tree for up to 30_000 ms until some node shows the text. waitUntil
     * throws on timeout, which fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitForText(text)
        // Several nodes can carry the same text, so the first match is clicked.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    @Test
    fun startsOnHomeWithTheSiteSections() {
        // R.java's id reaches the linked resource.
        assertEquals("PrivaVik", app.getString(R.string.app_name))
        // use closes the scenario at the end, so each test's activity is finished before the next
        // one launches.
        launch().use {
            waitForText(app.getString(R.string.search_hint))
            // This title comes from the stub site's data, so seeing it shows that the home
            // sections loaded and not just the static layout.
            waitForText("Turbo Drift Racing")
        }
    }

    @Test
    fun eachBottomTabShowsItsScreen() {
        launch().use {
            // Each tab is tapped by its string-resource label, and each wait is for a text that
            // only that screen shows.
            tap(app.getString(R.string.nav_games))
            waitForText("Racing")
            tap(app.getString(R.string.nav_apps))
            waitForText("Tools")
            tap(app.getString(R.string.nav_mini_games))
            waitForText("Bubble Tap")
            tap(app.getString(R.string.nav_downloads))
            waitForText(app.getString(R.string.tab_completed))
            tap(app.getString(R.string.nav_home))
            waitForText(app.getString(R.string.search_hint))
        }
    }

    @Test
    fun tappingAnAppOnHomeOpensItsDetailPage() {
        launch().use {
            tap("Sky Castle Defense")
            waitForText(app.getString(R.string.version))
        }
    }

    @Test
    fun customAppLinkOpensItsPage() {
        // The link carries id 9001, and the awaited text is that app's description as the stubs
        // serve it.
        launch("privavik://app/9001").use {
            waitForText("Build a trading port and ship goods across the sea.")
        }
    }
}
