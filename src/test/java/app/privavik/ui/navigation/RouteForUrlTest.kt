/*
 * Checks routeForUrl against the English site of a default RemoteConfig under Robolectric with a
 * plain Application. Absolute links built from the site's own paths map to their routes, and a
 * link on another host maps to null.
 */
package app.privavik.ui.navigation

import android.app.Application
import app.privavik.core.config.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Links of the configured site map to their screens; links of other hosts stay outside. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class RouteForUrlTest {

    /**
     * Built without any fetch, so every test follows the defaults RemoteConfig ships for "en".
     */
    private val site = RemoteConfig().siteFor("en")

    @Test
    fun detailLinkOpensDetail() {
        val url = site.abs("12345-some-game.html")
        assertEquals(DetailRoute(url), routeForUrl(url, site))
    }

    @Test
    fun listLinkOpensList() {
        val url = site.abs(site.games)
        assertEquals(ListRoute(url), routeForUrl(url, site))
    }

    @Test
    fun tagIndexOpensCollections() {
        assertEquals(CollectionsRoute, routeForUrl(site.abs(site.tags), site))
    }

    @Test
    fun storyQueryOpensSearch() {
        // The search template's {page} and {q} are filled with 1 and minecraft; the route keeps
        // only the query.
        val url = site.abs(site.search.replace("{page}", "1").replace("{q}", "minecraft"))
        assertEquals(SearchRoute("minecraft"), routeForUrl(url, site))
    }

    @Test
    fun siteRootOpensHome() {
        // The bare base, with no path added, maps to home.
        assertEquals(HomeRoute, routeForUrl(site.base, site))
    }

    @Test
    fun otherHostIsNotMapped() {
        // Same path shape as a detail link, so only the host keeps it from mapping.
        assertNull(routeForUrl("https://other.example/en/12345-some-game.html", site))
    }
}
