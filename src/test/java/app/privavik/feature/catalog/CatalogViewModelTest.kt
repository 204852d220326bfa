/*
 * Drives CatalogViewModel for the games catalogue against the stub site through SiteFixture. After
 * each action the test waits on the state flow for the matching state. It covers the first page,
 * loadMore reaching page 2, and a category chip switching the list's URL.
 */
package app.privavik.feature.catalog

import android.app.Application
import app.privavik.data.Catalog
import app.privavik.feature.SiteFixture
import app.privavik.feature.await
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Games catalogue of the stub site: 9 games, 6 a page, a "Strategy" chip with two of them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogViewModelTest {
    /**
     * A fresh fixture for each test; tearDown closes its database and resets the Main dispatcher.
     */
    private val fx = SiteFixture()

    @After
    fun tearDown() = fx.close()

    /**
     * Waits until the initial load has ended and at least one item is shown.
     */
    private fun firstPage(vm: CatalogViewModel) = vm.state.await { !it.initialLoading && it.items.isNotEmpty() }

    @Test
    fun gamesLoadASecondPage() {
        val vm = CatalogViewModel(fx.site, Catalog.GAMES, flowOf("en"))
        val first = firstPage(vm)
        assertEquals(6, first.items.size)
        assertTrue(first.hasNext)
        assertTrue(first.topItems.isNotEmpty())
        vm.loadMore()
        val more = vm.state.await { it.page == 2 && !it.loadingMore }
        // 6 items from page 1 and 3 from page 2 make all 9, leaving no next page.
        assertEquals(9, more.items.size)
        assertTrue(!more.hasNext)
    }

    @Test
    fun categoryChipNarrowsTheList() {
        val vm = CatalogViewModel(fx.site, Catalog.GAMES, flowOf("en"))
        val strategy = firstPage(vm).categories.first { it.title == "Strategy" }
        vm.selectCategory(strategy.url)
        // Waiting for the URL to switch keeps the earlier unfiltered list from passing as the
        // narrowed one.
        val narrowed = vm.state.await { it.url == strategy.url && !it.initialLoading && it.items.isNotEmpty() }
        assertEquals(setOf("Sky Castle Defense", "Galaxy Miner"), narrowed.items.map { it.title }.toSet())
        assertEquals(strategy.url, vm.selectedCategory.value)
        // The chips stay while a category is shown.
        assertTrue(narrowed.categories.isNotEmpty())
    }
}
