/*
 * Boots the backend client against a stub backend that can be switched down. It queues a friend's
 * referral code while the stub is down, boots again once the stub is up, and then reads the stub's
 * user record to confirm the referral was applied.
 */
package app.privavik.core.backend

import androidx.test.core.app.ApplicationProvider
import app.privavik.PrivaVikApp
import app.privavik.feature.await
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's backend client against the backend stub: a friend's code from an invite link reaches the
 * server even when the first try to apply it fails.
 */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    private val backend get() = app.container.backend

    /**
     * Brings the stub back up after each test, so a failure mid-test does not leave it down for
     * later tests.
     */
    @After
    fun up() { stubs.backend.down = false }

    @Test
    fun linkCodeSurvivesAFailedApplyAndRidesTheNextBoot() {
        runBlocking { backend.boot() }
        val code = friendCode("friend-a")
        stubs.backend.down = true
        // refused counts the requests the stub turned away. Waiting for it to rise proves the
        // apply was actually attempted while the stub was down.
        val refused = stubs.backend.refused
        backend.setPendingReferral(code)
        await { stubs.backend.refused > refused }
        Thread.sleep(300) // the client has taken the refusal
        stubs.backend.down = false
        // This second boot, with the stub up again, is where the queued code must reach the
        // server.
        runBlocking { backend.boot() }
        assertTrue(referred())
    }

    private fun friendCode(device: String): String {
        stubs.backend.grantCoins(device, 0)
        return stubs.backend.user(device)!!["code"]!!.jsonPrimitive.content
    }

    /**
     * Reads the referred flag from the stub's record for this client's own device id.
     */
    private fun referred() = stubs.backend.user(backend.deviceId)!!["referred"]!!.jsonPrimitive.boolean
}
