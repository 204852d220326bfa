/*
 * Turns fetched HTML pages into the app's model objects. Each public parse method builds a Jsoup
 * Document through document(), which resolves relative links against the given URL, and then reads
 * elements with the CSS selectors held in Selectors. Card helpers are shared across page parsers:
 * parseApp serves the home, list, search and detail parsers, parseNews serves home and the news
 * list, and parseBadges serves app cards and detail pages. A change to one card format therefore
 * reaches every page that shows it. The parser keeps no state between calls. A missing required
 * element ends in ParseException, while optional values default to empty strings, zero or null.
 */
package app.privavik.core.parser

import app.privavik.core.config.Selectors
import app.privavik.core.config.SiteConfig
import app.privavik.core.model.AppDetail
import app.privavik.core.model.AppItem
import app.privavik.core.model.Article
import app.privavik.core.model.Badge
import app.privavik.core.model.Category
import app.privavik.core.model.CdnInfo
import app.privavik.core.model.CollectionItem
import app.privavik.core.model.DownloadLink
import app.privavik.core.model.Faq
import app.privavik.core.model.FeatureItem
import app.privavik.core.model.HomePage
import app.privavik.core.model.HomeSection
import app.privavik.core.model.ListPage
import app.privavik.core.model.NewsItem
import app.privavik.core.model.NewsPage
import app.privavik.core.model.Screenshot
import app.privavik.core.model.SectionType
import app.privavik.core.model.Spec
import app.privavik.core.model.TagItem
import app.privavik.core.model.idFromUrl
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/** Stateless parser: raw HTML + base URL → typed models, located via [selectors]. */
class SiteParser(
    private val selectors: Selectors,
    private val site: SiteConfig,
) {
    /**
     * Passing url as the base URI is what lets every later attr("abs:href") or "abs:src" lookup
     * return an absolute address; when a relative link cannot be resolved, jsoup returns an empty
     * string for it.
     */
    fun document(html: String, url: String): Document = Jsoup.parse(html, url)

    // ── Home ────────────────────────────────────────────────────────────────────
    fun parseHome(html: String, url: String): HomePage {
        val doc = document(html, url)
        // Each section yields at most one HomeSection, and mapNotNull drops both comment blocks
        // and sections that produce no cards of any kind.
        val sections = doc.select(selectors.section).mapNotNull { sec ->
            val label = sec.attr("aria-labelledby")
            val title = sec.selectFirst(selectors.sectionTitle)?.text()?.trim().orEmpty()
            val more = sec.selectFirst(selectors.sectionMore)?.attr("abs:href")?.takeIf { it.isNotBlank() }

            // All five card kinds are extracted before the type is known, because several type
            // rules below fall back on which kinds were found.
            val features = sec.select(selectors.feature).mapNotNull(::parseFeature)
            val collections = sec.select(selectors.collection).mapNotNull(::parseCollection)
            val news = sec.select(selectors.news).mapNotNull(::parseNews)
            val useful = sec.select(selectors.usefulCard).mapNotNull(::parseUseful)
            val apps = sec.select(selectors.appCard).mapNotNull(::parseApp)

            // Rules are tried top-down, so their order settles overlaps: a label containing both
            // "best" and "new-apps" becomes TOP_WEEK, and an unlabelled section with feature cards
            // becomes FEATURED before useful, collection or news cards are checked.
            val type = when {
                // Comment sections are skipped entirely, even when they contain app cards.
                label.contains("comments") -> return@mapNotNull null
                label.contains("recom") || features.isNotEmpty() -> SectionType.FEATURED
                label.contains("new-games") -> SectionType.NEW_GAMES
                label.contains("pop-games") -> SectionType.POPULAR_GAMES
                label.contains("best") || label.contains("top") -> SectionType.TOP_WEEK
                label.contains("new-apps") -> SectionType.NEW_APPS
                label.contains("pop-apps") -> SectionType.POPULAR_APPS
                label.contains("useful") || useful.isNotEmpty() -> SectionType.USEFUL_APPS
                label.contains("sets") || collections.isNotEmpty() -> SectionType.COLLECTIONS
                label.contains("news") || news.isNotEmpty() -> SectionType.NEWS
                else -> SectionType.OTHER
            }
            // Useful sections put their description-bearing items in the apps slot, while other
            // types use the plain app cards; takeIf keeps the section only if at least one of the
            // four lists is non-empty.
            HomeSection(
                type = type,
                title = title,
                moreUrl = more,
                apps = if (type == SectionType.USEFUL_APPS) useful else apps,
                features = features,
                collections = collections,
                news = news,
            ).takeIf { it.apps.isNotEmpty() || it.features.isNotEmpty() || it.collections.isNotEmpty() || it.news.isNotEmpty() }
        }
        // A page where no section survives counts as a failed parse, not as an empty home page.
        if (sections.isEmpty()) throw ParseException("home: no sections")
        return HomePage(sections)
    }

    /**
     * A feature card without its title element is skipped, and its background goes through bestSrc
     * so that a srcset yields the largest image.
     */
    private fun parseFeature(e: Element): FeatureItem? {
        val titleEl = e.selectFirst(selectors.featureTitle) ?: return null
        return FeatureItem(
            url = titleEl.attr("abs:href"),
            title = Scrub.text(titleEl.text().trim()),
            icon = e.selectFirst(selectors.appIcon)?.let(::absSrc).orEmpty(),
            background = e.selectFirst(selectors.featureBg)?.let(::bestSrc).orEmpty(),
            subtitle = Scrub.text(e.selectFirst(selectors.featureSub)?.text()?.trim().orEmpty()),
        )
    }

    /**
     * Returns null when the title element is missing or its resolved href is blank, for example a
     * relative link that could not be made absolute.
     */
    fun parseApp(e: Element): AppItem? {
        val titleEl = e.selectFirst(selectors.appTitle) ?: return null
        val url = titleEl.attr("abs:href")
        if (url.isBlank()) return null
        val meta = e.selectFirst(selectors.appMeta)
        // Category: the category element, else the last plain span in the meta row, else empty
        val catEl = e.selectFirst(selectors.appCategory)
        // Only null triggers the fallback: if the category element exists but is empty, the empty
        // string wins and the meta row is not consulted.
        val category = catEl?.text() ?: meta?.children()
            ?.lastOrNull { it.tagName() == "span" && !it.hasClass("nx-badge") && !it.hasClass("nx-app__ver") }
            ?.text() ?: ""
        return AppItem(
            url = url,
            title = Scrub.text(titleEl.text().trim()),
            icon = e.selectFirst(selectors.appIcon)?.let(::absSrc).orEmpty(),
            version = e.selectFirst(selectors.appVersion)?.text()?.trim().orEmpty(),
            category = category.trim(),
            badges = parseBadges(e.select(selectors.badge)),
        )
    }

    /**
     * Unlike parseApp, a useful card with a blank URL is kept rather than dropped, and it carries
     * a description instead of version, category and badges.
     */
    private fun parseUseful(e: Element): AppItem? {
        val titleEl = e.selectFirst(selectors.appTitle) ?: return null
        return AppItem(
            url = titleEl.attr("abs:href"),
            title = Scrub.text(titleEl.text().trim()),
            icon = e.selectFirst(selectors.appIcon)?.let(::absSrc).orEmpty(),
            description = Scrub.text(e.selectFirst(selectors.usefulDesc)?.text()?.trim().orEmpty()),
        )
    }

    /**
     * Icons with neither src nor data-src resolve to blank and are filtered out, so the list holds
     * only usable addresses.
     */
    private fun parseCollection(e: Element): CollectionItem? {
        val titleEl = e.selectFirst(selectors.collectionTitle) ?: return null
        return CollectionItem(
            url = titleEl.attr("abs:href"),
            title = Scrub.text(titleEl.text().trim()),
            background = e.selectFirst(selectors.collectionBg)?.let(::bestSrc).orEmpty(),
            icons = e.select(selectors.collectionIcons).map(::absSrc).filter { it.isNotBlank() },
        )
    }

    private fun parseNews(e: Element): NewsItem? {
        val titleEl = e.selectFirst(selectors.newsTitle) ?: return null
        val meta = e.selectFirst(selectors.newsMeta)
        val date = meta?.selectFirst("time")?.text()?.trim().orEmpty()
        // The author value is the own text (text outside nested tags) of the meta row's second
        // child. The last span is used only when the row has fewer than two children. This value
        // is stored in views.
        val author = meta?.let { m ->
            m.children().drop(1).firstOrNull()?.ownText()?.trim()
                ?: m.select("span").lastOrNull()?.ownText()?.trim()
        }.orEmpty()
        return NewsItem(
            url = titleEl.attr("abs:href"),
            title = Scrub.text(titleEl.text().trim()),
            cover = e.selectFirst(selectors.newsCover)?.let(::absSrc).orEmpty(),
            date = date,
            views = author,
        )
    }

    /**
     * Badges are matched by a class suffix or by lowercase text in English or Cyrillic. Unknown
     * badges map to null, and distinct() collapses repeats, so two mod badges give one MOD.
     */
    private fun parseBadges(els: List<Element>): List<Badge> =
        els.mapNotNull { e ->
            val cls = e.className()
            val t = e.text().lowercase()
            when {
                // Order matters: an element carrying both --mod and --upd classes becomes MOD.
                cls.contains("--mod") || t == "mod" || t == "мод" -> Badge.MOD
                cls.contains("--upd") || t.startsWith("upd") || t.startsWith("обн") -> Badge.UPD
                cls.contains("--paid") || t == "paid" -> Badge.PAID
                // && binds tighter than ||, so a --free class counts only when the text does not
                // start with "v", while text equal to "free" always counts.
                cls.contains("--free") && !t.startsWith("v") || t == "free" -> Badge.FREE
                else -> null
            }
        }.distinct()

    // ── Lists / search ───────────────────────────────────────────────────────────
    fun parseList(html: String, url: String, page: Int): ListPage {
        // Cards come from the list root when one exists, otherwise from any card under main;
        // distinctBy on URL drops cards that appear twice.
        val doc = document(html, url)
        val listRoot = doc.selectFirst(selectors.list)
        val apps = (listRoot?.select(selectors.appCard) ?: doc.select("main ${selectors.appCard}"))
            .mapNotNull(::parseApp).distinctBy { it.url }
        // The first best or top section on the page supplies a side list; with no such section it
        // is empty.
        val best = doc.select(selectors.section).firstOrNull { sec ->
            val l = sec.attr("aria-labelledby")
            l.contains("best") || l.contains("top")
        }?.select(selectors.appCard)?.mapNotNull(::parseApp).orEmpty()
        // Each chip becomes a Category holding its trimmed label and absolute link.
        val letters = doc.select(selectors.chips).map { Category(it.text().trim(), it.attr("abs:href")) }
        val (hasNext, last) = parsePager(doc, page)
        val h1 = doc.selectFirst("h1")?.text()?.trim().orEmpty()
        // hasNext is forced false on an empty page, so paging stops even when the pager advertises
        // more.
        return ListPage(h1, apps, letters, page, hasNext && apps.isNotEmpty(), last, best)
    }

    /**
     * The alert text serves both as the page title and as the source of the result count.
     */
    fun parseSearch(html: String, url: String, page: Int): ListPage {
        val doc = document(html, url)
        val apps = doc.select("main ${selectors.appCard}").mapNotNull(::parseApp).distinctBy { it.url }
        val (hasNext, last) = parsePager(doc, page)
        val alert = doc.selectFirst(".nx-alert__text")?.text().orEmpty()
        // Only the first run of digits counts: "Found 25 results" gives 25, and no digits gives 0.
        val count = Regex("""(\d+)""").find(alert)?.value?.toIntOrNull() ?: 0
        // parsePager falls back to page for last, so this branch runs only when last comes out as
        // 0, for example page 0 with no pager. It rounds count/12 up: 25 gives (25 + 11) / 12 = 3.
        val totalPages = if (last == 0 && count > 0) (count + 11) / 12 else last
        return ListPage(alert, apps, emptyList(), page, hasNext && apps.isNotEmpty(), totalPages)
    }

    private fun parsePager(doc: Document, page: Int): Pair<Boolean, Int> {
        // Without a pager there is no next page, and the last page is the current one.
        val pager = doc.selectFirst(selectors.pager) ?: return false to page
        // Non-numeric labels such as ellipses are ignored, and the highest number is the last
        // page: labels 1, 2, 3 on page 2 give (true, 3) because 2 < 3.
        val last = pager.select(selectors.pagerPages).mapNotNull { it.text().trim().toIntOrNull() }
            .maxOrNull() ?: page
        val next = pager.selectFirst(selectors.pagerNext) != null || page < last
        return next to last
    }

    fun parseNewsList(html: String, url: String, page: Int): NewsPage {
        val doc = document(html, url)
        val root = doc.selectFirst(selectors.list)
        val items = (root?.select(selectors.news) ?: doc.select(selectors.news))
            .mapNotNull(::parseNews).distinctBy { it.url }
        val (hasNext, _) = parsePager(doc, page)
        // A page with no pager at all is treated as endless. Either way, another page is offered
        // only when this one had at least 10 items, so 9 items end the feed.
        val infinite = hasNext || doc.selectFirst(selectors.pager) == null
        return NewsPage(items, page, infinite && items.size >= 10)
    }

    fun parseCollections(html: String, url: String): List<CollectionItem> =
        document(html, url).select(selectors.collection).mapNotNull(::parseCollection).ifEmpty { emptyList() }

    fun parseTags(html: String, url: String): List<TagItem> =
        document(html, url).select(selectors.tagLink).map { a ->
            val name = a.text().trim().replaceFirstChar { it.uppercase() }
            // The count is the first number in the title attribute, or 0 when there is none.
            val count = Regex("""(\d+)""").find(a.attr("title"))?.value?.toIntOrNull() ?: 0
            TagItem(name, a.attr("abs:href"), count)
        }

    // ── Detail ───────────────────────────────────────────────────────────────────
    fun parseDetail(html: String, url: String): AppDetail {
        // The name is the only required field: the visible heading, else the itemprop=name meta
        // content, else ParseException.
        val doc = document(html, url)
        val name = Scrub.text(
            doc.selectFirst(selectors.detailName)?.text()?.trim()
                ?: doc.selectFirst("[itemprop=name]")?.attr("content")
                ?: throw ParseException("detail: name not found")
        )
        val headline = Scrub.text(doc.selectFirst(selectors.detailHeadline)?.text()?.trim().orEmpty())
        val icon = doc.selectFirst(selectors.detailIcon)?.let(::absSrc).orEmpty()
        val category = doc.selectFirst(selectors.detailCategory)?.text()?.trim().orEmpty()
        val badges = parseBadges(doc.select(selectors.detailBadges))
        val abis = doc.select(selectors.detailAbis).map { it.text().trim() }

        // Each dt/dd row becomes a Spec; rows lacking either element are dropped.
        val specs = doc.select(selectors.detailSpecs).mapNotNull { row ->
            val key = row.selectFirst("dt")?.text()?.trim() ?: return@mapNotNull null
            val dd = row.selectFirst("dd") ?: return@mapNotNull null
            // The first matching rule wins, so a row with both datePublished markup and the
            // nx-specs__date class is tagged through the microdata. Rows matching no rule get an
            // empty role.
            val role = when {
                dd.selectFirst("[itemprop=softwareVersion]") != null || dd.attr("itemprop") == "softwareVersion" -> "version"
                dd.attr("itemprop") == "fileSize" -> "size"
                dd.selectFirst("[itemprop=datePublished]") != null -> "updated"
                dd.selectFirst("meta[itemprop=operatingSystem]") != null -> "android"
                dd.selectFirst("a[href*=play.google.com]") != null -> "gplay"
                row.hasClass("nx-specs__date") -> "updated"
                else -> ""
            }
            Spec(key, dd.text().trim(), role)
        }
        val sv = specs.associateBy { it.key }

        // The raw href is kept. The package id is the id= query value made of word characters and
        // dots: "...details?id=com.example.app&hl=en" gives com.example.app.
        val playLink = doc.selectFirst("a[href*=play.google.com/store/apps/details]")?.attr("href")
        val pkgName = playLink?.let { Regex("""id=([\w.]+)""").find(it)?.groupValues?.get(1) }

        // The thumbnail comes from the img and the full image from the link href, falling back to
        // the thumbnail. If no linked screenshots exist, itemprop=screenshot meta tags supply the
        // same URL for both.
        val screenshots = doc.select(selectors.detailScreens).mapNotNull { a ->
            val img = a.selectFirst("img") ?: return@mapNotNull null
            Screenshot(thumb = absSrc(img), full = a.attr("abs:href").ifBlank { absSrc(img) })
        }.ifEmpty {
            doc.select("meta[itemprop=screenshot]").map { Screenshot(it.attr("content"), it.attr("content")) }
        }
        // The scrubbed element feeds both outputs: its HTML as descriptionHtml, and its htmlToText
        // form, scrubbed again, as descriptionText.
        val descEl = doc.selectFirst(selectors.detailDescription)?.let { Scrub.element(it) }
        val descHtml = descEl?.html().orEmpty()
        val descText = Scrub.text(descEl?.let { htmlToText(it) }.orEmpty())

        // A question is required; a missing answer becomes an empty string.
        val faqs = doc.select(selectors.detailFaqItem).mapNotNull { f ->
            val q = f.selectFirst(selectors.detailFaqQ)?.text()?.trim() ?: return@mapNotNull null
            val a = f.selectFirst(selectors.detailFaqA)?.text()?.trim().orEmpty()
            Faq(Scrub.text(q), Scrub.text(a))
        }

        // An item may itself be the link or contain one; items with neither are skipped.
        val downloads = doc.select(selectors.detailFileItem).mapNotNull { item ->
            val a = if (item.tagName() == "a") item
                    else item.selectFirst(selectors.detailFile) ?: return@mapNotNull null
            val metaTxt = a.selectFirst(selectors.detailFileMeta)?.text().orEmpty()
            // The id prefers data-file-id, then the numeric id= in the href, else empty.
            val fileId = a.attr("data-file-id").ifBlank {
                Regex("""id=(\d+)""").find(a.attr("href"))?.groupValues?.get(1).orEmpty()
            }
            // Size is the meta text after the first "·", or the whole text if there is none: "APK
            // · 45 MB" gives "45 MB". A blank extension defaults to apk, and links are
            // deduplicated by absolute URL.
            DownloadLink(
                fileId = fileId,
                url = a.attr("abs:href"),
                title = Scrub.text(a.selectFirst(selectors.detailFileTitle)?.text()?.trim().orEmpty()),
                ext = a.selectFirst(selectors.detailFileExt)?.text()?.trim()?.lowercase().orEmpty().ifBlank { "apk" },
                size = metaTxt.substringAfter("·", metaTxt).trim(),
                note = Scrub.text(item.selectFirst(selectors.detailFileNote)?.text()?.trim().orEmpty()),
            )
        }.distinctBy { it.url }

        val modInfo = Scrub.text(doc.selectFirst(selectors.detailModInfo)?.let { Scrub.element(it) }?.let(::htmlToText).orEmpty())

        // Counters go through digits(), so "1 234" becomes 1234, and missing elements give 0; the
        // rating must be a plain integer, else 0.
        return AppDetail(
            url = url, id = idFromUrl(url), name = name, headline = headline, icon = icon,
            category = category, badges = badges, abis = abis, specs = specs.filter { it.key != "gplay" },
            version = sv["version"]?.value.orEmpty(), size = sv["size"]?.value.orEmpty(),
            updated = sv["updated"]?.value.orEmpty(), androidVersion = sv["android"]?.value.orEmpty(),
            googlePlayUrl = playLink, googlePlayId = pkgName, screenshots = screenshots,
            descriptionHtml = descHtml, descriptionText = descText, modInfoText = modInfo,
            faq = faqs,
            ratingPercent = doc.selectFirst(selectors.detailRatingPercent)?.text()?.trim()?.toIntOrNull() ?: 0,
            likes = doc.selectFirst(selectors.detailLikes)?.text()?.let(::digits) ?: 0,
            dislikes = doc.selectFirst(selectors.detailDislikes)?.text()?.let(::digits) ?: 0,
            votes = doc.selectFirst(selectors.detailVotes)?.text()?.let(::digits) ?: 0,
            downloads = downloads,
            similar = doc.select(selectors.detailSimilar).mapNotNull(::parseApp),
        )
    }

    // ── CDN page ─────────────────────────────────────────────────────────────────
    fun parseCdn(html: String, url: String): CdnInfo {
        val doc = document(html, url)
        // Prefers the dedicated link if its resolved href starts with http. Otherwise it takes the
        // first link ending in a package or archive extension, optionally followed by a query:
        // ".../x.apk?t=1" matches, ".../x.apk.html" does not. With no match the call throws.
        val direct = doc.selectFirst(selectors.cdnLink)?.attr("abs:href")
            ?.takeIf { it.startsWith("http") }
            ?: doc.select("a[href]").map { it.attr("abs:href") }
                .firstOrNull { Regex("""\.(apk|apks|xapk|zip|obb)(\?|$)""", RegexOption.IGNORE_CASE).containsMatchIn(it) }
            ?: throw ParseException("cdn: direct link not found")
        val dataFile = doc.selectFirst(selectors.cdnFileHolder)?.attr("data-file")
            ?.takeIf { it.isNotBlank() } ?: direct.substringBefore('?').substringAfterLast('/')
        val rows = doc.select(selectors.cdnSpecs).mapNotNull { row ->
            val k = row.selectFirst("dt")?.text()?.trim() ?: return@mapNotNull null
            val dd = row.selectFirst("dd") ?: return@mapNotNull null
            k to dd
        }
        // The hash is the first code value made of exactly 64 hex digits; it is lowercased when
        // returned.
        val sha = rows.mapNotNull { (_, dd) -> dd.selectFirst("code")?.text()?.trim() }
            .firstOrNull { it.matches(Regex("^[0-9a-fA-F]{64}$")) }
        // A row labelled in English or Cyrillic wins, else the first row value shaped like a
        // dotted identifier. The same pattern is checked again when building CdnInfo, so a
        // labelled row holding free text yields null.
        val pkg = rows.firstOrNull { (k, _) ->
            k.equals("Package", true) || k.equals("Пакет", true)
        }?.second?.text()?.trim() ?: rows.map { (_, dd) -> dd.text().trim() }
            .firstOrNull {
                Regex("""^[a-zA-Z][\w]*(\.[\w]+)+$""").matches(it) &&
                    !it.contains(" ") && it.count { c -> c == '.' } >= 1 && !it[0].isDigit()
            }
        // The label match is a case-insensitive substring check, and a value that is not a plain
        // integer gives null.
        val minSdk = rows.firstOrNull { (k, _) -> k.contains("Min SDK", true) || k.contains("Мин", true) }?.let { (_, dd) -> dd.text().trim().toIntOrNull() }
        // Both this and the size line below take the text of the first row whose label matches, or
        // empty when none does.
        val version = rows.firstOrNull { (k, _) -> k.equals("Version", true) || k.equals("Версия", true) }?.first?.let { _ -> rows.first { (k, _) -> k.equals("Version", true) || k.equals("Версия", true) }.second.text().trim() }.orEmpty()
        val size = rows.firstOrNull { (k, _) -> k.equals("Size", true) || k.equals("Размер", true) }?.first?.let { _ -> rows.first { (k, _) -> k.equals("Size", true) || k.equals("Размер", true) }.second.text().trim() }.orEmpty()
        // Comma-separated values are trimmed and blanks removed: "arm64-v8a, ,x86" gives two
        // entries.
        val abis = doc.selectFirst(selectors.cdnAbis)?.attr("data-abis")?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()
        // The file name passes through sanitizeFileName before Scrub.fileName.
        return CdnInfo(
            directUrl = direct,
            fileName = Scrub.fileName(sanitizeFileName(dataFile)),
            title = Scrub.text(doc.selectFirst(selectors.cdnTitle)?.text()?.trim().orEmpty()),
            icon = doc.selectFirst(selectors.cdnIcon)?.let(::absSrc).orEmpty(),
            version = version, size = size, sha256 = sha?.lowercase(),
            packageName = pkg?.takeIf { it.matches(Regex("^[a-zA-Z][\\w]*(\\.[\\w]+)+$")) },
            minSdk = minSdk, abis = abis,
        )
    }

    // ── Article ──────────────────────────────────────────────────────────────────
    fun parseArticle(html: String, url: String): Article {
        val doc = document(html, url)
        // The title is required for an article.
        val title = doc.selectFirst(selectors.articleTitle)?.text()?.trim()
            ?: throw ParseException("article: title")
        val body = doc.selectFirst(selectors.articleBody)
        // Removing these tags changes the parsed document, so bodyHtml and images below see the
        // stripped body.
        body?.select("script, style, iframe")?.remove()
        val meta = doc.selectFirst(selectors.articleMeta)
        val metaSpans = meta?.children().orEmpty()
        return Article(
            url = url, title = title,
            cover = doc.selectFirst(selectors.articleCover)?.let(::absSrc).orEmpty(),
            date = meta?.selectFirst("time")?.text()?.trim().orEmpty(),
            views = metaSpans.getOrNull(1)?.ownText()?.trim().orEmpty(),
            bodyHtml = body?.html().orEmpty(),
            images = body?.select("img")?.map(::absSrc)?.filter { it.isNotBlank() }.orEmpty(),
        )
    }

    // ── helpers ──────────────────────────────────────────────────────────────────
    private fun absSrc(el: Element): String =
        el.attr("abs:src").ifBlank { el.attr("abs:data-src") }

    /** Choose the highest-resolution variant from srcset when present. */
    private fun bestSrc(el: Element): String {
        val srcset = el.attr("srcset")
        if (srcset.isNotBlank()) {
            // Each srcset entry splits into URL and descriptor, and the largest descriptor number
            // wins: "a.jpg 320w, b.jpg 640w" gives b.jpg, "a.jpg 1.5x, b.jpg 2x" too; an entry
            // without a descriptor counts as 0.
            val best = srcset.split(',').map { it.trim().split(' ') }
                .maxByOrNull { it.getOrNull(1)?.filter { c -> c.isDigit() || c == '.' }?.toDoubleOrNull() ?: 0.0 }
                ?.firstOrNull()
            // Srcset holds raw text rather than a single attribute URL, so the chosen entry is
            // resolved with site.abs instead of a jsoup abs: lookup.
            if (!best.isNullOrBlank()) return site.abs(best)
        }
        // Used when there is no srcset or it yields no usable URL.
        return absSrc(el)
    }

    /**
     * Keeps only digit characters: "12.5k" gives 125. No digits, or a value too large for Long,
     * gives 0.
     */
    private fun digits(s: String): Long = s.filter { it.isDigit() }.toLongOrNull() ?: 0L

    /**
     * These helpers need no selectors or site, so callers can use them without a parser instance.
     */
    companion object {
        /**
         * Works on a clone so the caller's element stays unchanged. Literal backslash-n markers
         * are inserted as text because text() collapses real whitespace. The markers then become
         * newlines, each line is trimmed, and runs of three or more newlines shrink to one blank
         * line.
         */
        fun htmlToText(e: Element): String {
            val d = e.clone()
            d.select("br").append("\\n")
            d.select("p, li, h1, h2, h3, h4, div").prepend("\\n")
            return d.text().replace("\\n", "\n")
                .lines().joinToString("\n") { it.trim() }
                .replace(Regex("\n{3,}"), "\n\n").trim()
        }

        /** Replaces characters not allowed in file names and caps the length at 150 characters. */
        fun sanitizeFileName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(150).ifBlank { "download.apk" }
    }
}
