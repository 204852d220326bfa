package app.privavik.ui.navigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privavik.MainActivity
import app.privavik.PrivaVikApp
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The house interstitial that boot hands out reaches the screen: the ads layer picks it and shows
 * it through the presenter AppRoot sets, over MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class HouseAdPresenterTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()

    // Every interstitial slot is filled by a house ad, so the pick does not depend on the roll.
    @Before
    fun fillAll() {
        stubs.config.patch("""{"house":{"interstitialPercent":100}}""")
        runBlocking { app.container.config.refresh(10_000) }
    }

    @After
    fun restore() = stubs.config.patch("""{"house":{"interstitialPercent":30}}""")

    @Test
    fun bootHouseAdIsShownByThePresenter() {
        // The app's own boot at start brings the house ads.
        compose.waitUntil(20_000) { app.container.backend.houseAds.value.any { it.type == "interstitial" } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            var done = false
            scenario.onActivity { app.container.ads.showInterstitial(it) { done = true } }
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Earn coins daily").fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Open rewards").fetchSemanticsNodes().isNotEmpty() }
            // Still up: the presenter holds the ad until it is closed.
            assertFalse(done)
        }
    }
}
