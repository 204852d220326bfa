/*
 * Runs SiteRepository on Robolectric against a MockWebServer, with an in-memory Room database and
 * a cached remote config that points the site at that server. One test checks the exact search
 * request sent and the page parsed from the reply. The other fetches a list once, stops the
 * server, and checks that a second fetch first emits the cached page and then a network error
 * still carrying it.
 */
package app.privavik.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.config.ConfigRepository
import app.privavik.core.database.AppDatabase
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.model.ListPage
import app.privavik.core.network.Http
import app.privavik.core.util.ErrorKind
import app.privavik.core.util.Loadable
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SiteRepository against a local HTTP server: the search URL, and a failed fetch over a cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteRepositoryTest {
    /**
     * One server per test instance; setUp starts it and tearDown shuts it down, though the
     * fallback test already stops it earlier.
     */
    private val server = MockWebServer()
    private lateinit var db: AppDatabase
    private lateinit var repo: SiteRepository

    /**
     * A minimal card with only the title link, enough for items to be found by title.
     */
    private fun card(id: Int, title: String) =
        """<div class="nx-app"><a class="nx-app__title" href="/en/$id-x.html">$title</a></div>"""

    @Before
    fun setUp() {
        server.start()
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // The cached remote config is read first at start-up: it points both languages at the server.
        val base = server.url("/en/").toString()
        val site = """{"base":"$base","games":"android/games/","apps":"android/apps/"}"""
        // Both languages get the same site, so the requests reach the server whichever language
        // the settings hold.
        File(ctx.filesDir, "remote_config.json").writeText("""{"site":{"en":$site,"ru":$site}}""")
        // allowMainThreadQueries is needed because the tests call the repository from runBlocking
        // on the test thread.
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
        // Fixed header values, so the recorded request can be checked against them.
        val http = Http(ctx, userAgent = { "test-ua" }, acceptLanguage = { "en-US,en;q=0.9" })
        repo = SiteRepository(http, ConfigRepository(ctx), SettingsRepository(ctx), db.pageCache())
    }

    @After
    fun tearDown() {
        db.close()
        server.shutdown()
    }

    @Test
    fun searchFillsQueryAndPageAndParsesResults() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """<main><div class="nx-alert"><p class="nx-alert__text">Found 25 results</p></div>
                ${card(101, "Alpha Game")}${card(102, "Alpha Tools")}
                <nav class="nx-pager"><span class="nx-pager__page">1</span><a class="nx-pager__page" href="#">2</a><a class="nx-pager__page" href="#">3</a></nav></main>""",
            ),
        )
        // The padded query is expected trimmed, with its inner space encoded as + in story, and
        // page 2 sent as search_start=2.
        val page = repo.search(" alpha game ", 2)

        val request = server.takeRequest()
        assertEquals("/en/?do=search&subaction=search&full_search=0&search_start=2&story=alpha+game", request.path)
        assertEquals("test-ua", request.getHeader("User-Agent"))
        assertEquals("en-US,en;q=0.9", request.getHeader("Accept-Language"))
        assertEquals(listOf("Alpha Game", "Alpha Tools"), page.items.map { it.title })
        // The page title is taken from the nx-alert__text line.
        assertEquals("Found 25 results", page.title)
        // Pager entries 1 to 3 give three pages with more to come.
        assertTrue(page.hasNext)
        assertEquals(3, page.totalPages)
    }

    @Test
    fun failedFetchFallsBackToTheCachedPage() = runBlocking {
        val url = server.url("/en/android/games/").toString()
        server.enqueue(MockResponse().setBody("""<main><div class="nx-list">${card(101, "Alpha Game")}</div></main>"""))
        // The flow is collected to completion; its last emission must be a Success holding the
        // fresh page.
        val first = repo.list(url, 1).toList()
        val fresh = (first.last() as Loadable.Success).data

        // With the server down, the next fetch can't connect.
        server.shutdown()
        val second = repo.list(url, 1).toList()

        // The first emission is the cached page, flagged stale and still refreshing.
        assertEquals(Loadable.Success(fresh, stale = true, refreshing = true), second[0])
        val error = second[1] as Loadable.Error<ListPage>
        assertEquals(ErrorKind.NETWORK, error.kind)
        assertEquals(fresh, error.dataOrNull)
        // Exactly two emissions: the cached page, then the error.
        assertEquals(2, second.size)
    }
}
