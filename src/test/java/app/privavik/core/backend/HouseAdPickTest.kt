package app.privavik.core.backend

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.config.ConfigRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The house-ad pick that the presenter shows (boot's house ads, restored here from the backend's
 * cache): a seeded roll under the fill rate passes, the weights choose the ad, a roll above the
 * fill rate and an ad-free user get none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseAdPickTest {

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() = scope.cancel()

    private fun backend(user: String? = null): Backend {
        File(ctx.filesDir, "remote_config.json").writeText(
            """{"ads":{"enabled":true},"house":{"enabled":true,"interstitialPercent":30}}""",
        )
        val dir = File(ctx.filesDir, "backend").apply { mkdirs() }
        File(dir, "house.json").writeText(
            """[{"id":1,"type":"interstitial","weight":3,"title":"A"},
               {"id":2,"type":"interstitial","weight":1,"title":"B"},
               {"id":3,"type":"banner","title":"C"}]""",
        )
        if (user != null) File(dir, "user.json").writeText(user) else File(dir, "user.json").delete()
        return Backend(ctx, scope, ConfigRepository(ctx))
    }

    @Test
    fun seededPickFollowsFillRateAndWeights() {
        val b = backend()
        // Seed 3: gate |3*31+17| % 100 = 10 < 30, then pick 3 % (3+1) = 3 -> the second ad.
        assertEquals(2L, b.pickHouseAd("interstitial", seed = 3)?.id)
        // Seed 4: gate 41 >= 30 -> nothing.
        assertNull(b.pickHouseAd("interstitial", seed = 4))
        // Fallback skips the roll; seed 0 picks the first ad.
        assertEquals(1L, b.pickHouseAd("interstitial", seed = 0, fallback = true)?.id)
    }

    @Test
    fun adFreeUserGetsNoHouseAd() {
        val b = backend(user = """{"code":"ABC","adFreeUntil":${System.currentTimeMillis() + 3_600_000}}""")
        assertNull(b.pickHouseAd("interstitial", seed = 3, fallback = true))
    }
}
