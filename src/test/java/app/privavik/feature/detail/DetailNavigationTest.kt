package app.privavik.feature.detail

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privavik.MainActivity
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A stub-site detail page reached through the app's own navigation (a tap on Home in MainActivity):
 * the favourite toggle stores the app in Favorites, a screenshot opens the viewer at that image.
 */
@RunWith(RobolectricTestRunner::class)
class DetailNavigationTest {
    companion object {
        private const val TITLE = "Turbo Drift Racing"
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()

    @Test
    fun favouriteAndScreenshotViewer() {
        runBlocking { app.container.config.refresh(10_000) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Turbo Drift Racing leads Home's recommendations; its page has three screenshots.
            // (Home's list fills in once the site answers; until then there is nothing to scroll to.)
            waitFor { runCatching { compose.onNode(list).performScrollToNode(hasText(TITLE)) }.isSuccess }
            compose.onAllNodesWithText(TITLE)[0].performClick()
            waitFor {
                compose.onAllNodesWithContentDescription(app.getString(R.string.add_favorite))
                    .fetchSemanticsNodes().isNotEmpty()
            }

            compose.onNodeWithContentDescription(app.getString(R.string.add_favorite)).performClick()
            waitFor {
                compose.onAllNodesWithContentDescription(app.getString(R.string.remove_favorite))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            waitFor {
                runBlocking { app.container.favorites.observeAll().first() }
                    .any { it.url == stubs.siteEnBase + "101-turbo-drift-racing.html" && it.title == TITLE }
            }

            compose.onNode(list).performScrollToNode(hasText(app.getString(R.string.screenshots)))
            // The thumbnails: tappable images in a horizontal row, with no text of their own.
            val thumb = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            compose.onAllNodes(thumb)[1].performClick()
            waitFor { compose.onAllNodesWithText(app.getString(R.string.image_of, 2, 3)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The screen's own list (a dialog's column has no scroll-to-node). */
    private val list = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000, condition)
}
