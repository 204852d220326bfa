/*
 * Starts the backend stubs once per class, renders MiniGamesScreen, and waits until every game the
 * stub lists is shown. It then taps the first game and checks that an intent for
 * GamePlayerActivity was started. That intent is replayed with Robolectric.buildActivity so the
 * player's lifecycle runs. The container's backend then shows the game as the most recent and
 * counts the play seconds between resume and pause.
 */
package app.privavik.feature.games

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.privavik.PrivaVikApp
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The mini-games tab lists the backend's games; Play opens the player, which counts the game as played. */
@RunWith(RobolectricTestRunner::class)
class MiniGamesScreenTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun listsGamesAndPlayOpensPlayer() {
        compose.setContent { MiniGamesScreen(onDownloads = {}) }
        for (title in stubs.backend.data.games.map { it.title }) waitForText(title)
        val game = stubs.backend.data.games.first()
        // onFirst, because the title can match more than one node.
        compose.onAllNodesWithText(game.title).onFirst().performClick()

        // Robolectric records the started intent instead of launching the activity, so the test
        // launches it below.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(GamePlayerActivity::class.java.name, intent.component?.className)

        // The player marks the game played and counts the time in front toward play_game.
        val backend = (compose.activity.application as PrivaVikApp).container.backend
        // setup() runs create, start and resume, so the player has registered the game and started
        // timing.
        val player = Robolectric.buildActivity(GamePlayerActivity::class.java, intent).setup()
        assertEquals(game.id, backend.recentGameIds.value.first())
        // Advances the shadow clock by exactly 61 seconds between resume and pause.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        player.pause()
        // With the clock moved 61 seconds, pause is expected to add exactly 61 to play_sec.
        assertEquals(61, backend.taskProgress("play_sec"))
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
