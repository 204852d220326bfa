package app.privavik.feature

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.config.ConfigRepository
import app.privavik.core.database.AppDatabase
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.network.Http
import app.privavik.data.SiteRepository
import app.privavik.stubs.Stubs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The stubs' site behind a SiteRepository wired as AppContainer wires it, on an in-memory database.
 * View models run their coroutines in place (Main is unconfined), so a test waits on their state.
 * Tests using it run with `@Config(application = Application::class)`.
 */
class SiteFixture : AutoCloseable {
    val stubs: Stubs.Running = startBackendStubs()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    val site: SiteRepository

    init {
        Dispatchers.setMain(Dispatchers.Unconfined)
        // The cached remote config is read first at start-up: both languages point at the stub site.
        val en = """{"base":"${stubs.siteEnBase}","games":"android/games/","apps":"android/apps/"}"""
        val ru = """{"base":"${stubs.siteBase}","games":"android/igry/","apps":"android/programmy/"}"""
        File(ctx.filesDir, "remote_config.json").writeText("""{"site":{"en":$en,"ru":$ru}}""")
        val http = Http(ctx, userAgent = { "test-ua" }, acceptLanguage = { "en-US,en;q=0.9" })
        site = SiteRepository(http, ConfigRepository(ctx), SettingsRepository(ctx), db.pageCache())
    }

    override fun close() {
        db.close()
        Dispatchers.resetMain()
    }
}

/** Waits up to 20 s for a value that meets [cond] and returns it. */
fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(cond) } }

/** Polls [cond] for up to 20 s, running the main looper meanwhile. */
fun await(cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}
