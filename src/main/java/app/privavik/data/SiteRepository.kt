/*
 * Builds page URLs from the current language's SiteConfig, fetches HTML through Http, and passes
 * it to a SiteParser built from the config selectors. Flow-returning reads wrap their fetch in
 * cached(). It emits either a decoded cached copy or Loading, then the fresh result or an Error,
 * and writes fresh results back to PageCacheDao. The suspend one-shot variants, search and cdn
 * fetch directly on Dispatchers.IO and never touch the cache. Language and site are read from
 * settings at call time, and the home and collections cache keys carry the language prefix so each
 * language keeps its own copy.
 */
package app.privavik.data

import app.privavik.core.config.ConfigRepository
import app.privavik.core.config.SiteConfig
import app.privavik.core.database.PageCacheDao
import app.privavik.core.database.PageCacheEntity
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.model.AppDetail
import app.privavik.core.model.Article
import app.privavik.core.model.CdnInfo
import app.privavik.core.model.CollectionItem
import app.privavik.core.model.HomePage
import app.privavik.core.model.ListPage
import app.privavik.core.model.NewsPage
import app.privavik.core.network.Http
import app.privavik.core.parser.SiteParser
import app.privavik.core.util.Loadable
import app.privavik.core.util.toErrorKind
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Loads site data. Flow reads go through a cache: a cached copy is emitted first,
 * then a fresh copy when the network responds. All parsing happens in [parser],
 * built from the config's selectors.
 */
class SiteRepository(
    private val http: Http,
    private val config: ConfigRepository,
    private val settings: SettingsRepository,
    private val cache: PageCacheDao,
) {

    /**
     * Unknown keys are ignored, so a stored row with extra fields still decodes; defaults are left
     * out of the stored JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * Takes only the first settings value, so each call sees the language current at that moment
     * rather than observing later changes.
     */
    suspend fun lang(): String = settings.settings.first().contentLanguage

    suspend fun site(): SiteConfig {
        return config.current.siteFor(lang())
    }

    /**
     * A new parser is built on every call, so changed selectors or language apply to the next
     * fetch.
     */
    private suspend fun parser(): SiteParser {
        return SiteParser(config.current.selectors, site())
    }

    /** Page 1 uses the bare URL; later pages append the configurable `{page}` pattern. */
    private fun pageUrl(base: String, page: Int, site: SiteConfig): String {
        // Page 0 or a negative page also yields the bare URL. Example: base "/apps" with page 3
        // and pattern "page/{page}" gives "/apps/page/3". Base "/apps/" gives the same result
        // without a doubled slash.
        if (page <= 1) return base
        val sep = if (base.endsWith("/")) "" else "/"
        return base + sep + site.pagePattern.replace("{page}", page.toString())
    }

    private fun <T> cached(
        key: String,
        serializer: KSerializer<T>,
        useCache: Boolean = true,
        fetch: suspend () -> T,
    ): Flow<Loadable<T>> = flow {
        // A row that fails to decode is treated as no cache instead of failing the flow.
        val cached = if (useCache) {
            cache.get(key)?.let { row ->
                runCatching { json.decodeFromString(serializer, row.json) }.getOrNull()
            }
        } else {
            null
        }
        // Cached data is flagged stale and refreshing while the network fetch runs.
        if (cached != null) emit(Loadable.Success(cached, stale = true, refreshing = true))
        else emit(Loadable.Loading)

        try {
            val fresh = fetch()
            emit(Loadable.Success(fresh))
            // Cache write failures are swallowed so a successful fetch is still reported as
            // success.
            if (useCache) runCatching {
                cache.put(PageCacheEntity(key, json.encodeToString(serializer, fresh)))
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so a cancelled collector stops the flow instead of
            // receiving an Error.
            if (t is CancellationException) {
                throw t
            }
            // The error carries the cached copy, or null when none was read, so old data can stay
            // visible.
            emit(Loadable.Error(t.toErrorKind(), cached))
        }
    }.flowOn(Dispatchers.IO)

    // ── Home ──────────────────────────────────────────────────────────────────

    fun home(): Flow<Loadable<HomePage>> = flow {
        // Site and language are resolved inside the outer flow, so each collection uses the
        // settings current when it starts.
        val site = site()
        val lang = lang()
        emitAll(
            cached("$lang:home", HomePage.serializer()) {
                parser().parseHome(http.getText(site.base), site.base)
            },
        )
    }

    // ── Catalogs ──────────────────────────────────────────────────────────────

    suspend fun catalogUrl(catalog: Catalog): String {
        val site = site()
        // The catalog path is appended directly to base, so configured paths must supply any
        // separator themselves.
        return site.base + if (catalog == Catalog.GAMES) site.games else site.apps
    }

    fun list(url: String, page: Int): Flow<Loadable<ListPage>> = flow {
        val site = site()
        val finalUrl = pageUrl(url, page, site)
        emitAll(
            cached("list:$finalUrl", ListPage.serializer(), useCache = page == 1) {
                parser().parseList(http.getText(finalUrl), finalUrl, page)
            },
        )
    }

    /** Non-cached one-shot fetch. */
    suspend fun listOnce(url: String, page: Int): ListPage = withContext(Dispatchers.IO) {
        val site = site()
        val finalUrl = pageUrl(url, page, site)
        parser().parseList(http.getText(finalUrl), finalUrl, page)
    }

    // ── Search ────────────────────────────────────────────────────────────────

    suspend fun search(query: String, page: Int): ListPage = withContext(Dispatchers.IO) {
        val site = site()
        // The query is trimmed and form-encoded, so spaces become "+". The result fills {q}, the
        // page number fills {page}, and the path is passed through site.abs.
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        val url = site.abs(site.search.replace("{q}", q).replace("{page}", page.toString()))
        parser().parseSearch(http.getText(url), url, page)
    }

    // ── Detail ────────────────────────────────────────────────────────────────

    fun detail(url: String): Flow<Loadable<AppDetail>> =
        cached("detail:$url", AppDetail.serializer()) {
            parser().parseDetail(http.getText(url), url)
        }

    suspend fun detailOnce(url: String): AppDetail =
        withContext(Dispatchers.IO) {
            parser().parseDetail(http.getText(url), url)
        }

    // ── CDN / download ────────────────────────────────────────────────────────

    suspend fun cdn(url: String): CdnInfo = withContext(Dispatchers.IO) {
        // Links with the DIRECT prefix skip the network and the parser entirely.
        if (url.startsWith(DIRECT)) return@withContext directInfo(url.removePrefix(DIRECT))
        parser().parseCdn(http.getText(url, 3), url)
    }

    private fun directInfo(link: String): CdnInfo {
        // Example: a link ending "/files/My%20App?x=1" gives raw "My%20App", then "My%20App.apk",
        // then decoded "My App.apk". An empty last segment becomes "app.apk".
        val raw = link.substringBefore('?').substringAfterLast('/').ifBlank { "app.apk" }
        val name = if (raw.contains('.')) raw else "$raw.apk"
        val decoded = URLDecoder.decode(name, "UTF-8")
        // Only the link and the file name are filled; every other field is empty or null.
        return CdnInfo(
            link,
            decoded,
            "",
            "",
            "",
            "",
            null,
            null,
            null,
            emptyList(),
        )
    }

    // ── News / articles ───────────────────────────────────────────────────────

    fun news(page: Int): Flow<Loadable<NewsPage>> = flow {
        val site = site()
        val url = pageUrl(site.base + site.news, page, site)
        emitAll(
            cached("news:$url", NewsPage.serializer(), useCache = page == 1) {
                parser().parseNewsList(http.getText(url), url, page)
            },
        )
    }

    suspend fun newsOnce(page: Int): NewsPage = withContext(Dispatchers.IO) {
        val site = site()
        val url = pageUrl(site.base + site.news, page, site)
        parser().parseNewsList(http.getText(url), url, page)
    }

    fun article(url: String): Flow<Loadable<Article>> =
        cached("article:$url", Article.serializer()) {
            parser().parseArticle(http.getText(url), url)
        }

    // ── Collections ───────────────────────────────────────────────────────────

    fun collections(): Flow<Loadable<List<CollectionItem>>> = flow {
        val site = site()
        val lang = lang()
        emitAll(
            cached("$lang:collections", ListSerializer(CollectionItem.serializer())) {
                // One parser serves both parses within this fetch. A failure loading the homepage
                // fails the whole fetch, unlike a failure loading tags.
                val parser = parser()
                // Collections listed on the homepage.
                val fromHome = parser.parseHome(http.getText(site.base), site.base)
                    .sections.flatMap { it.collections }
                // Tag catalogue with usage counts; a failed load yields no tags.
                val tags = runCatching {
                    parser.parseTags(http.getText(site.base + site.tags), site.base + site.tags)
                }.getOrDefault(emptyList())

                // Each homepage collection takes the count of the tag with the same URL, or 0 when
                // no tag matches.
                val homeItems = fromHome.map { c ->
                    c.copy(count = tags.firstOrNull { it.url == c.url }?.count ?: 0)
                }
                // Tags not already on the homepage are appended after the homepage collections,
                // keeping homepage order first.
                val extra = tags.filter { t -> fromHome.none { it.url == t.url } }
                    .map { t -> CollectionItem(t.url, t.title, "", emptyList(), t.count) }
                homeItems + extra
            },
        )
    }

    /**
     * Removes every cached entry, for all languages and page types.
     */
    suspend fun clearCache() {
        cache.clear()
    }

    companion object {
        const val DIRECT = "direct:"
    }
}
