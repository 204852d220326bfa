/*
 * Feeds hand-written HTML for the four page kinds (home, catalogue list, app detail and download
 * page) to one SiteParser and checks the returned models field by field. Each test builds its
 * markup inline, often from the card helper, parses it against a page URL, and asserts on texts,
 * badges, counts and URLs. Root-relative hrefs and srcs in the markup are expected back as
 * absolute URLs on the base's host, so every test also pins down URL resolution.
 */
package app.privavik.core.parser

import app.privavik.core.config.Selectors
import app.privavik.core.config.SiteConfig
import app.privavik.core.model.Badge
import app.privavik.core.model.SectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** SiteParser over pages in the markup that the Selectors defaults read. */
class SiteParserTest {
    /**
     * The base already carries the language path and ends in a slash; the list, detail and
     * download tests build their page URLs by appending to it.
     */
    private val base = "http://127.0.0.1:8080/en/"
    /**
     * The Selectors defaults decide which class names the markup below must use; the games and
     * apps paths are relative to base.
     */
    private val parser = SiteParser(Selectors(), SiteConfig(base = base, games = "android/games/", apps = "android/apps/"))

    /**
     * The link slug is the lowercased title with spaces turned into hyphens, so card(101, "Alpha
     * Game") links to /en/101-alpha-game.html with icon /img/a101.png; extra is spliced between
     * the version and category spans, which is where tests put badge markup.
     */
    private fun card(id: Int, title: String, extra: String = "") =
        """<div class="nx-app"><img class="nx-app__icon" src="/img/a$id.png"><a class="nx-app__title" href="/en/$id-${title.lowercase().replace(' ', '-')}.html">$title</a>
           <div class="nx-app__meta"><span class="nx-app__ver">1.2.3</span>$extra<span class="nx-app__cat">Racing</span></div></div>"""

    @Test
    fun home() {
        // Five sections but four expected types: the comments-h section, though it holds a card,
        // must yield no section at all.
        val html = """<main>
            <section aria-labelledby="recom-h"><h2 class="nx-section__title">Recommended</h2>
              <div class="nx-feature"><img class="nx-feature__bg" src="/img/f1-640.jpg" srcset="http://127.0.0.1:8080/img/f1-320.jpg 320w, http://127.0.0.1:8080/img/f1-640.jpg 640w">
                <img class="nx-app__icon" src="/img/a1.png"><a class="nx-feature__title" href="/en/101-alpha-game.html">Alpha Game</a><p class="nx-feature__sub">Pick of the week</p></div></section>
            <section aria-labelledby="new-games-h"><h2 class="nx-section__title">New games</h2><a class="nx-section__more" href="/en/android/games/">See all</a>
              ${card(101, "Alpha Game", """<span class="nx-badge nx-badge--mod">MOD</span>""")}</section>
            <section aria-labelledby="comments-h">${card(102, "Beta Game")}</section>
            <section aria-labelledby="useful-h"><div class="nx-useful"><img class="nx-app__icon" src="/img/u1.png"><a class="nx-app__title" href="/en/202-delta-util.html">Delta Util</a><p class="nx-useful__desc">Handy utility</p></div></section>
            <section aria-labelledby="sets-h"><div class="nx-set"><img class="nx-set__bg" src="/img/set1.jpg"><a class="nx-set__title" href="/en/tags/racing/">Racing</a>
              <img class="nx-set__icon" src="/img/a1.png"><img class="nx-set__icon" src="/img/a2.png"></div></section>
            </main>"""
        // The page URL is the base, so root-relative paths resolve against its host.
        val page = parser.parseHome(html, base)

        // Types come back in markup order; useful-h maps to USEFUL_APPS and sets-h to COLLECTIONS.
        assertEquals(
            listOf(SectionType.FEATURED, SectionType.NEW_GAMES, SectionType.USEFUL_APPS, SectionType.COLLECTIONS),
            page.sections.map { it.type },
        )
        val feature = page.sections[0].features.single()
        assertEquals("Alpha Game", feature.title)
        // The expected 640 image is both the src and the widest srcset entry.
        assertEquals("http://127.0.0.1:8080/img/f1-640.jpg", feature.background)
        assertEquals("Pick of the week", feature.subtitle)

        val newGames = page.sections[1]
        assertEquals("New games", newGames.title)
        // The "See all" href is expected resolved against the base's host.
        assertEquals("http://127.0.0.1:8080/en/android/games/", newGames.moreUrl)
        val app = newGames.apps.single()
        assertEquals("http://127.0.0.1:8080/en/101-alpha-game.html", app.url)
        // The icon is the card's nx-app__icon src, /img/a101.png made absolute.
        assertEquals("http://127.0.0.1:8080/img/a101.png", app.icon)
        assertEquals("1.2.3", app.version)
        assertEquals("Racing", app.category)
        // The nx-badge--mod span becomes a one-item badge list.
        assertEquals(listOf(Badge.MOD), app.badges)

        // The useful entry's description comes from nx-useful__desc; its title and link come from
        // the nx-app__title anchor inside it.
        assertEquals("Handy utility", page.sections[2].apps.single().description)
        val set = page.sections[3].collections.single()
        assertEquals("Racing", set.title)
        assertEquals("http://127.0.0.1:8080/img/set1.jpg", set.background)
        // Both nx-set__icon images inside the set card are counted.
        assertEquals(2, set.icons.size)
    }

    @Test
    fun list() {
        // The first page of the games catalogue: the base plus the games path given to SiteConfig.
        val url = base + "android/games/"
        // The top-h card is kept apart from the nx-list cards, and the pager shows the current
        // page as a span, not a link.
        val html = """<main><h1>Android games</h1>
            <nav class="nx-chips"><a href="/en/android/games/racing/">Racing</a><a href="/en/android/games/arcade/">Arcade</a></nav>
            <section aria-labelledby="top-h"><h2 class="nx-section__title">Top of the week</h2>${card(103, "Gamma Game")}</section>
            <div class="nx-list">${card(101, "Alpha Game")}${card(102, "Beta Game", """<span class="nx-badge nx-badge--paid">Paid</span>""")}</div>
            <nav class="nx-pager"><span class="nx-pager__page">1</span><a class="nx-pager__page" href="/en/android/games/page/2/">2</a>
              <a class="nx-pager__page" href="/en/android/games/page/3/">3</a><a class="nx-pager__next" href="/en/android/games/page/2/">Next</a></nav></main>"""
        // With page 1 given and pager entries 1, 2 and 3 plus a next link, the test expects
        // hasNext true and totalPages 3.
        val page = parser.parseList(html, url, 1)

        assertEquals("Android games", page.title)
        // Only cards inside nx-list become items; Gamma Game in the top-h section must land in
        // topItems instead.
        assertEquals(listOf("Alpha Game", "Beta Game"), page.items.map { it.title })
        assertEquals(listOf(Badge.PAID), page.items[1].badges)
        assertEquals(listOf("Gamma Game"), page.topItems.map { it.title })
        // Categories come from the nx-chips links, in document order.
        assertEquals(listOf("Racing", "Arcade"), page.categories.map { it.title })
        assertEquals("http://127.0.0.1:8080/en/android/games/racing/", page.categories[0].url)
        assertTrue(page.hasNext)
        assertEquals(3, page.totalPages)
    }

    @Test
    fun detail() {
        // The markup holds no "101" anywhere, so the expected id can only come from the leading
        // number of this page URL's file name.
        val url = base + "101-alpha-game.html"
        // The second screenshot's thumbnail uses data-src instead of src, and the second download
        // link has no data-file-id.
        val html = """<main><img class="nx-detail__icon" src="/img/a1.png"><h1 class="nx-detail__name">Alpha Game</h1>
            <p class="nx-detail__headline">Arcade racing with tuning</p><a class="nx-detail__cat" href="/en/android/games/racing/">Racing</a>
            <div class="nx-detail__badges"><span class="nx-badge nx-badge--mod">MOD</span><span class="nx-badge nx-badge--free">Free</span></div>
            <span class="nx-detail__abi">arm64-v8a</span><span class="nx-detail__abi">armeabi-v7a</span>
            <dl class="nx-specs">
              <div class="nx-specs__row"><dt>Version</dt><dd itemprop="softwareVersion">1.2.3</dd></div>
              <div class="nx-specs__row"><dt>Size</dt><dd itemprop="fileSize">45.2 MB</dd></div>
              <div class="nx-specs__row nx-specs__date"><dt>Updated</dt><dd><time itemprop="datePublished" datetime="2024-01-02">2 Jan 2024</time></dd></div>
              <div class="nx-specs__row"><dt>Android</dt><dd><meta itemprop="operatingSystem" content="ANDROID">7.0+</dd></div>
              <div class="nx-specs__row"><dt>Store</dt><dd><a href="https://play.google.com/store/apps/details?id=com.example.alpha">open</a></dd></div>
            </dl>
            <div class="nx-screens"><a href="/img/s1.jpg"><img src="/img/s1-thumb.jpg"></a><a href="/img/s2.jpg"><img data-src="/img/s2-thumb.jpg"></a></div>
            <div class="nx-detail__desc"><p>First paragraph.</p></div>
            <div class="nx-detail__mod"><ul><li>Unlimited money</li></ul></div>
            <div class="nx-faq"><div class="nx-faq__item"><h3 class="nx-faq__q">Is it safe?</h3><div class="nx-faq__a">Yes.</div></div></div>
            <div class="nx-rating"><span class="nx-rating__pct">87</span><span class="nx-rating__likes">1 234</span><span class="nx-rating__dislikes">56</span><span class="nx-rating__votes">1 290</span></div>
            <div class="nx-files">
              <div class="nx-file"><a class="nx-file__link" href="/en/download/9001/" data-file-id="9001">
                  <span class="nx-file__title">Alpha Game MOD</span><span class="nx-file__ext">APK</span><span class="nx-file__meta">APK · 45.2 MB</span></a>
                <p class="nx-file__note">arm64 only</p></div>
              <div class="nx-file"><a class="nx-file__link" href="/en/download/?id=9002">
                  <span class="nx-file__title">Alpha Game (XAPK)</span><span class="nx-file__ext">XAPK</span><span class="nx-file__meta">XAPK · 80 MB</span></a></div>
            </div>
            <section class="nx-similar"><h2>Similar</h2>${card(102, "Beta Game")}</section></main>"""
        val d = parser.parseDetail(html, url)

        assertEquals("101", d.id)
        assertEquals("Alpha Game", d.name)
        assertEquals("Arcade racing with tuning", d.headline)
        assertEquals("http://127.0.0.1:8080/img/a1.png", d.icon)
        // Badge order follows the markup: MOD first, then FREE.
        assertEquals(listOf(Badge.MOD, Badge.FREE), d.badges)
        assertEquals(listOf("arm64-v8a", "armeabi-v7a"), d.abis)
        assertEquals("1.2.3", d.version)
        assertEquals("45.2 MB", d.size)
        // The visible text is expected, not the datetime attribute.
        assertEquals("2 Jan 2024", d.updated)
        // The visible "7.0+" is expected, not the meta tag's content.
        assertEquals("7.0+", d.androidVersion)
        // The expected id is the id query parameter of the Store link.
        assertEquals("com.example.alpha", d.googlePlayId)
        // The full image comes from the anchor's href, the thumbnail from the img's data-src when
        // it has no src.
        assertEquals("http://127.0.0.1:8080/img/s2.jpg", d.screenshots[1].full)
        assertEquals("http://127.0.0.1:8080/img/s2-thumb.jpg", d.screenshots[1].thumb)
        assertEquals("First paragraph.", d.descriptionText)
        assertEquals("Unlimited money", d.modInfoText)
        assertEquals("Is it safe?", d.faq.single().question)
        assertEquals(87, d.ratingPercent)
        // Spaced counts parse as numbers: "1 234" gives 1234 and "1 290" gives 1290.
        assertEquals(1234L, d.likes)
        assertEquals(1290L, d.votes)
        // 9001 is taken from data-file-id; the second link has none, so 9002 comes from its id
        // query parameter.
        assertEquals(listOf("9001", "9002"), d.downloads.map { it.fileId })
        assertEquals("http://127.0.0.1:8080/en/download/9001/", d.downloads[0].url)
        assertEquals("Alpha Game MOD", d.downloads[0].title)
        // The expected size is the part of "APK · 45.2 MB" after the separator.
        assertEquals("45.2 MB", d.downloads[0].size)
        assertEquals("arm64 only", d.downloads[0].note)
        // The extension is lowercased: "XAPK" gives "xapk".
        assertEquals("xapk", d.downloads[1].ext)
        assertEquals(listOf("Beta Game"), d.similar.map { it.title })
    }

    @Test
    fun cdn() {
        // 64 hex characters; the page shows them uppercased, and sha256 is expected back
        // lowercase.
        val sha = "ab".repeat(32)
        // The file name is read from the data-file attribute; data-abis is split on commas with
        // the spaces trimmed.
        val html = """<main><img class="nx-cdn__icon" src="/img/a1.png"><h1 class="nx-cdn__title">Alpha Game</h1>
            <div data-file="Alpha_Game_1.2.3_mod.apk" data-abis="arm64-v8a, armeabi-v7a"></div>
            <dl class="nx-cdn__specs">
              <div class="nx-specs__row"><dt>Version</dt><dd>1.2.3</dd></div>
              <div class="nx-specs__row"><dt>Size</dt><dd>45.2 MB</dd></div>
              <div class="nx-specs__row"><dt>Package</dt><dd>com.example.alpha</dd></div>
              <div class="nx-specs__row"><dt>Min SDK</dt><dd>24</dd></div>
              <div class="nx-specs__row"><dt>SHA-256</dt><dd><code>${sha.uppercase()}</code></dd></div>
            </dl>
            <a class="nx-cdn__link" href="/files/alpha-1.2.3.apk?t=1700000000">Download</a></main>"""
        // A page URL under download/9001/, as reached from a detail page's first file.
        val info = parser.parseCdn(html, base + "download/9001/")

        // The root-relative link resolves against the host with its query string kept whole.
        assertEquals("http://127.0.0.1:8080/files/alpha-1.2.3.apk?t=1700000000", info.directUrl)
        assertEquals("Alpha_Game_1.2.3_mod.apk", info.fileName)
        assertEquals("Alpha Game", info.title)
        assertEquals("1.2.3", info.version)
        assertEquals("45.2 MB", info.size)
        assertEquals(sha, info.sha256)
        assertEquals("com.example.alpha", info.packageName)
        // The "24" text of the Min SDK row is parsed to an Int.
        assertEquals(24, info.minSdk)
        assertEquals(listOf("arm64-v8a", "armeabi-v7a"), info.abis)
    }
}
