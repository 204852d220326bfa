package app.privavik.feature.search

import android.app.Application
import app.privavik.data.SearchHistoryRepository
import app.privavik.feature.SiteFixture
import app.privavik.feature.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search on the stub site (6 results a page), with the history in Room. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchViewModelTest {
    private val fx = SiteFixture()
    private val vm = SearchViewModel(fx.site, SearchHistoryRepository(fx.db.searchHistory()))

    @After
    fun tearDown() = fx.close()

    private fun searched(q: String) = vm.state.await { it.searched == q && !it.loading }

    @Test
    fun showsMatchesSavesTheQueryAndRemovesIt() {
        vm.submit("Puzzle")
        assertEquals(listOf("Block Puzzle Garden"), searched("Puzzle").results.map { it.title })
        vm.recent.await { it == listOf("Puzzle") }
        vm.removeRecent("Puzzle")
        vm.recent.await { it.isEmpty() }
    }

    @Test
    fun loadsMoreResults() {
        // 11 titles hold an "o".
        vm.submit("o")
        val first = searched("o")
        assertEquals(6, first.results.size)
        assertTrue(first.hasNext)
        vm.loadMore()
        assertEquals(11, vm.state.await { it.page == 2 && !it.loadingMore }.results.size)
    }

    @Test
    fun aPageArrivingAfterTheQueryWasClearedIsDropped() {
        vm.submit("o")
        searched("o")
        vm.loadMore()
        // Shortened to one letter while page 2 is on its way: the results stay cleared.
        vm.onQuery("o ")
        val s = vm.state.await { !it.loadingMore }
        assertTrue(s.results.isEmpty())
        assertEquals("", s.searched)
    }

    @Test
    fun noMatchLeavesAnEmptyResult() {
        vm.submit("zzzz")
        // What SearchScreen shows as its empty state: a finished search with no results and no error.
        val s = searched("zzzz")
        assertTrue(s.results.isEmpty())
        assertNull(s.error)
    }
}
