/*
 * Renders RewardsScreen against backend stubs started once per class, refreshing the app config
 * before each test. Each test checks both what the screen shows and the stub's stored user record.
 * Coins are granted with grantCoins before show(), which boots the backend client, so the first
 * frame carries the granted balance. Snackbar messages are captured through LocalSnackbar into a
 * list, and waits poll that list or the semantics tree for up to a minute. The device id ties the
 * app's client to the stub's user record.
 */
package app.privavik.feature.rewards

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import app.privavik.ui.components.LocalSnackbar
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Rewards screen against the backend stub: coins, invite code, check-in, a friend's code, ad-free. */
@RunWith(RobolectricTestRunner::class)
class RewardsScreenTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    /**
     * CopyOnWriteArrayList, so the snackbar callback can append while waitForSnack iterates the
     * list.
     */
    private val snacks = CopyOnWriteArrayList<String>()
    /**
     * A getter, so each use reads the container's current deviceId.
     */
    private val device get() = app.container.backend.deviceId

    @Before
    fun config() = runBlocking { app.container.config.refresh(10_000); Unit }

    @Test
    fun showsCoinsAndInviteCode() {
        // Granted before show(), so the boot inside it loads the 123 coins.
        stubs.backend.grantCoins(device, 123)
        show()
        waitForText(app.getString(R.string.coins_count, 123))
        // The invite code is read from the stub's record for this device, so the screen must show
        // the backend's code.
        waitForText(stubs.backend.user(device)!!["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun checkinClaimsOnceADay() {
        show()
        val claim = app.getString(R.string.checkin_claim, 10)
        waitForText(claim)
        // Scrolled first, because the claim button can sit below the visible area.
        compose.onNodeWithText(claim).performScrollTo().performClick()
        waitForSnack(app.getString(R.string.task_earned, 10))
        waitForText(app.getString(R.string.checkin_done))
        // A second claim through the client returns "already" with 0 coins, so the reward was
        // given once.
        assertEquals("already" to 0, runBlocking { app.container.backend.claimTask("checkin") })
        // Read from the stub: the balance is exactly the 10 claimed coins, since nothing was
        // granted in this test.
        assertEquals(10, coins())
    }

    @Test
    fun wrongFriendCodeShowsError() {
        show()
        // Waits for any editable text node, which is the friend-code field.
        compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("WRONG1")
        compose.onNodeWithText(app.getString(R.string.apply)).performScrollTo().performClick()
        waitForSnack(app.getString(R.string.ref_invalid))
    }

    @Test
    fun adFreeWithEnoughCoins() {
        // 300 is the price the redeem label shows, so redeeming brings the balance to 0.
        stubs.backend.grantCoins(device, 300)
        show()
        val redeem = app.getString(R.string.redeem_for, 300)
        waitForText(redeem)
        compose.onNodeWithText(redeem).performScrollTo().performClick()
        waitForSnack(app.getString(R.string.ad_free_activated))
        assertTrue(app.container.backend.isAdFree())
        // A positive adFreeUntil shows that the stub stored an expiry.
        assertTrue(stubs.backend.user(device)!!["adFreeUntil"]!!.jsonPrimitive.long > 0)
        assertEquals(0, coins())
    }

    @Test
    fun adFreeWithTooFewCoinsIsRefused() {
        stubs.backend.grantCoins(device, 100)
        show()
        // With 100 coins against the 300 price, the label names the 200 still missing.
        val need = app.getString(R.string.need_more_coins, 200)
        waitForText(need)
        compose.onNodeWithText(need).assertIsNotEnabled()
        // Calling redeemAdFree directly checks that the backend refuses too, not only that the
        // button is disabled.
        assertEquals("not_enough_coins", runBlocking { app.container.backend.redeemAdFree() })
        assertFalse(app.container.backend.isAdFree())
        assertEquals(100, coins())
    }

    /** The screen's first frame shows the user as the backend holds it after a boot. Under Robolectric,
     *  from the second test of a class on, a later change of the user flow sometimes never reaches
     *  collectAsState, so the screen would keep the balance from before the test's grant. */
    private fun show() {
        runBlocking { app.container.backend.boot() }
        compose.setContent {
            // Every snackbar message lands in snacks, where waitForSnack looks for it.
            CompositionLocalProvider(LocalSnackbar provides { snacks += it }) {
                RewardsScreen(onBack = {}, onOpenBonus = {}, onOpenDownloads = {})
            }
        }
    }

    /**
     * Reads the stub's stored record, not the app's cached user.
     */
    private fun coins() = stubs.backend.user(device)!!["coins"]!!.jsonPrimitive.int

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForSnack(text: String) = compose.waitUntil(60_000) { text in snacks }
}
