/*
 * Builds HomeViewModel over a SiteFixture's site with a language flow fixed at "en", and waits for
 * a Success state. It then checks that featured and new-games sections were parsed, that new games
 * lists a known title, and that its more link points at the English games listing. The fixture is
 * closed after each test.
 */
package app.privavik.feature.home

import android.app.Application
import app.privavik.core.model.SectionType
import app.privavik.core.util.Loadable
import app.privavik.feature.SiteFixture
import app.privavik.feature.await
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home page's sections come from the site. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest {
    private val fx = SiteFixture()

    @After
    fun tearDown() = fx.close()

    @Test
    fun sectionsLoadFromTheSite() {
        // flowOf("en") emits once and completes, so the view model loads a single language.
        val vm = HomeViewModel(fx.site, flowOf("en"))
        val page = (vm.state.await { it is Loadable.Success } as Loadable.Success).data
        val types = page.sections.map { it.type }
        // The list of parsed types is the failure message, so a missing section shows what was
        // found instead.
        assertTrue(types.toString(), SectionType.FEATURED in types && SectionType.NEW_GAMES in types)
        val newGames = page.sections.first { it.type == SectionType.NEW_GAMES }
        assertTrue(newGames.apps.any { it.title == "Turbo Drift Racing" })
        // orEmpty turns a null moreUrl into "", so the check fails instead of throwing.
        assertTrue(newGames.moreUrl.orEmpty().endsWith("/en/android/games/"))
    }
}
