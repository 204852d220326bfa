// Stands in for the catalogue site that core/parser/SiteParser scrapes (SiteConfig's EN base
// ROOT + "en/" and RU base ROOT) and for its file host. Every page is computed from
// resources/stubs/catalogue.json in the HTML and class names that core.config.Selectors'
// defaults read: home with its sections, the Games
// and Apps catalogues with category pages and page/N/, the tag index and tag pages, search
// (?do=search&...&search_start=N&story=Q), detail pages, news, download (CDN) pages with each file's
// real SHA-256 and size, the files themselves (Range and 206; a link past its lifetime answers 403)
// and placeholder images.
package app.privavik.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class SiteStub(
    private val data: CatalogueData,
    private val clock: StubClock,
    /** Lifetime of a download link handed out by a CDN page. */
    private val linkTtlSec: Long,
    port: Int,
) {
    /** One language of the site: its base under the root and its catalogue paths (as SiteConfig has them). */
    data class Lang(val code: String, val prefix: String, val games: String, val apps: String)

    /** A file on the file host: the APK of an app, or its XAPK. */
    class SiteFile(val id: Int, val app: AppData, val ext: String, val file: File) {
        val sha256: String = sha256Hex(file)
        val size: Long = file.length()
        val name: String = app.title.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_') + "_" + app.version +
            (if ("mod" in app.badges) "_mod" else "") + "." + ext
    }

    private val secret = UUID.randomUUID().toString()

    val files: Map<Int, SiteFile> = data.apps.flatMap { a ->
        listOfNotNull(
            SiteFile(a.id * 100 + 1, a, "apk", Apks.apk(a.spec)),
            if (a.obbKb > 0) SiteFile(a.id * 100 + 2, a, "xapk", Apks.xapk(a.spec, a.obbKb)) else null,
        )
    }.associateBy { it.id }

    private val byNewest = data.apps.sortedByDescending { it.updated }

    private val served = serve("site", port, ::handle)
    val root: String = served.root
    fun base(lang: Lang) = root + lang.prefix
    fun stop() = served.stop()

    // ── routing ─────────────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") return ex.text(405, "text/plain", "method not allowed")
        val path = ex.requestURI.path
        val q = ex.query()
        when {
            path.startsWith("/img/") -> return image(ex, path.removePrefix("/img/"), q)
            path.startsWith("/files/") -> return fileDownload(ex, path.removePrefix("/files/"), q)
            path == "/channel/" || path == "/channel" -> return ex.html(200, page(EN, "Channel", "<main><h1>Channel</h1><p>News of the catalogue.</p></main>"))
        }
        val lang = if (path == "/en" || path.startsWith("/en/")) EN else RU
        var rest = if (lang == EN) path.removePrefix("/en").removePrefix("/") else path.removePrefix("/")
        if (rest.isNotEmpty() && !rest.endsWith("/") && !rest.endsWith(".html")) rest += "/"
        val body: String? = when {
            rest.isEmpty() && q["do"] == "search" -> search(lang, q["story"].orEmpty(), q["search_start"]?.toIntOrNull() ?: 1)
            rest.isEmpty() -> home(lang)
            rest.startsWith(lang.games) -> catalogue(lang, true, rest.removePrefix(lang.games))
            rest.startsWith(lang.apps) -> catalogue(lang, false, rest.removePrefix(lang.apps))
            rest == "tags/" -> tagIndex(lang)
            rest.startsWith("tags/") -> tagPage(lang, rest.removePrefix("tags/"))
            rest.startsWith("news/") && rest.endsWith(".html") -> article(lang, rest)
            rest.startsWith("news/") -> newsList(lang, rest.removePrefix("news/"))
            rest.startsWith("download/") -> cdn(lang, rest.removePrefix("download/").trimEnd('/').ifEmpty { q["id"].orEmpty() })
            rest.endsWith(".html") -> Regex("""^(\d+)-[^/]*\.html$""").find(rest)?.let { m ->
                data.apps.firstOrNull { it.id == m.groupValues[1].toInt() }?.let { detail(lang, it) }
            }
            else -> null
        }
        if (body == null) ex.html(404, page(lang, "404", "<main><h1>${t(lang, "Page not found", "Страница не найдена")}</h1></main>"))
        else ex.html(200, body)
    }

    /** Splits "page/N/" off a path rest: "racing/page/2/" -> ("racing/", 2). */
    private fun paged(rest: String): Pair<String, Int>? {
        val m = Regex("""^(.*?)page/(\d+)/$""").find(rest) ?: return rest to 1
        val n = m.groupValues[2].toInt()
        return if (n >= 1) m.groupValues[1] to n else null
    }

    // ── pages ───────────────────────────────────────────────────────────────────
    private fun home(lang: Lang): String {
        val games = byNewest.filter { it.isGame }
        val apps = byNewest.filter { !it.isGame }
        val gamesUrl = "/${lang.prefix}${lang.games}"
        val appsUrl = "/${lang.prefix}${lang.apps}"
        val sb = StringBuilder("<main>")
        sb.section(lang, "recom-h", t(lang, "Recommended", "Рекомендуем"), null,
            data.apps.filter { it.featured }.joinToString("") { feature(lang, it) })
        sb.section(lang, "new-games-h", t(lang, "New games", "Новые игры"), gamesUrl, games.take(10).joinToString("") { card(lang, it) })
        sb.section(lang, "pop-games-h", t(lang, "Popular games", "Популярные игры"), gamesUrl,
            games.sortedByDescending { it.downloads }.take(10).joinToString("") { card(lang, it) })
        sb.section(lang, "best-week-h", t(lang, "Best of the week", "Лучшее за неделю"), null,
            data.apps.sortedByDescending { it.likes }.take(6).joinToString("") { card(lang, it) })
        sb.section(lang, "new-apps-h", t(lang, "New apps", "Новые программы"), appsUrl, apps.take(10).joinToString("") { card(lang, it) })
        sb.section(lang, "pop-apps-h", t(lang, "Popular apps", "Популярные программы"), appsUrl,
            apps.sortedByDescending { it.downloads }.take(10).joinToString("") { card(lang, it) })
        sb.section(lang, "useful-h", t(lang, "Useful apps", "Полезные приложения"), null,
            data.apps.filter { it.useful }.joinToString("") { a ->
                """<div class="nx-useful"><img class="nx-app__icon" src="${icon(a)}" alt=""><a class="nx-app__title" href="${detailUrl(lang, a)}">${esc(a.title)}</a>""" +
                    """<p class="nx-useful__desc">${esc(a.headline.of(lang.code))}</p></div>"""
            })
        sb.section(lang, "sets-h", t(lang, "Collections", "Подборки"), null,
            data.tags.mapNotNull { tag ->
                val tagged = appsWithTag(tag.slug)
                if (tagged.size < 2) return@mapNotNull null
                """<div class="nx-set"><img class="nx-set__bg" src="/img/set-${tag.slug}.png?w=640&amp;h=360" alt="">""" +
                    """<a class="nx-set__title" href="${tagUrl(lang, tag)}">${esc(tag.name(lang.code).replaceFirstChar { it.uppercase() })}</a>""" +
                    tagged.take(4).joinToString("") { """<img class="nx-set__icon" src="${icon(it)}" alt="">""" } + "</div>"
            }.joinToString(""))
        sb.section(lang, "news-h", t(lang, "News", "Новости"), "/${lang.prefix}news/", data.news.joinToString("") { newsCard(lang, it) })
        sb.append("""<section aria-labelledby="comments-h"><h2 class="nx-section__title">${t(lang, "Latest comments", "Последние комментарии")}</h2>""")
        sb.append("""<p class="nx-comment">${t(lang, "Works great, thanks!", "Всё работает, спасибо!")}</p></section>""")
        sb.append("</main>")
        return page(lang, t(lang, "Android games and apps", "Игры и программы на Андроид"), sb.toString())
    }

    private fun StringBuilder.section(lang: Lang, label: String, title: String, more: String?, inner: String) {
        if (inner.isEmpty()) return
        append("""<section aria-labelledby="$label"><h2 class="nx-section__title" id="$label">${esc(title)}</h2>""")
        if (more != null) append("""<a class="nx-section__more" href="$more">${t(lang, "See all", "Все")}</a>""")
        append(inner).append("</section>")
    }

    private fun catalogue(lang: Lang, games: Boolean, rest: String): String? {
        val (catPart, page) = paged(rest) ?: return null
        val cats = data.categories.filter { it.kind == if (games) "game" else "app" }
        val cat = if (catPart.isEmpty()) null else cats.firstOrNull { it.slug + "/" == catPart } ?: return null
        val all = byNewest.filter { it.isGame == games }
        val items = if (cat == null) all else all.filter { it.category == cat.slug }
        val listBase = "/${lang.prefix}${if (games) lang.games else lang.apps}"
        val url = listBase + (cat?.let { it.slug + "/" } ?: "")
        val title = cat?.name(lang.code)
            ?: if (games) t(lang, "Android games", "Игры на Андроид") else t(lang, "Android apps", "Программы на Андроид")
        val chips = cats.joinToString("", """<nav class="nx-chips">""", "</nav>") {
            """<a href="$listBase${it.slug}/">${esc(it.name(lang.code))}</a>"""
        }
        val top = """<section aria-labelledby="top-h"><h2 class="nx-section__title">${t(lang, "Top of the week", "Топ недели")}</h2>""" +
            all.sortedByDescending { it.likes }.take(5).joinToString("") { card(lang, it) } + "</section>"
        return listPage(lang, title, chips + top, items, page, url)
    }

    private fun tagPage(lang: Lang, rest: String): String? {
        val (slugPart, page) = paged(rest) ?: return null
        val tag = data.tags.firstOrNull { it.slug + "/" == slugPart } ?: return null
        return listPage(lang, tag.name(lang.code).replaceFirstChar { it.uppercase() }, "", appsWithTag(tag.slug), page, tagUrl(lang, tag))
    }

    /** h1, [extra] (chips, top block), the list of [items] on [page] and the numbered pager; null past the last page. */
    private fun listPage(lang: Lang, title: String, extra: String, items: List<AppData>, page: Int, url: String): String? {
        val pages = maxOf(1, (items.size + LIST_PAGE - 1) / LIST_PAGE)
        if (page > pages) return null
        val shown = items.drop((page - 1) * LIST_PAGE).take(LIST_PAGE)
        val body = "<main><h1>${esc(title)}</h1>$extra" +
            shown.joinToString("", """<div class="nx-list">""", "</div>") { card(lang, it) } +
            pager(page, pages) { n -> if (n == 1) url else "${url}page/$n/" } + "</main>"
        return page(lang, title, body)
    }

    private fun pager(page: Int, pages: Int, href: (Int) -> String): String = buildString {
        append("""<nav class="nx-pager">""")
        for (n in 1..pages) {
            if (n == page) append("""<span class="nx-pager__page nx-pager__page--current">$n</span>""")
            else append("""<a class="nx-pager__page" href="${esc(href(n))}">$n</a>""")
        }
        if (page < pages) append("""<a class="nx-pager__next" href="${esc(href(page + 1))}">Next</a>""")
        append("</nav>")
    }

    private fun search(lang: Lang, story: String, page: Int): String {
        val q = story.trim()
        val found = if (q.isEmpty()) emptyList() else byNewest.filter { it.title.contains(q, ignoreCase = true) }
        val pages = maxOf(1, (found.size + SEARCH_PAGE - 1) / SEARCH_PAGE)
        val shown = found.drop((page.coerceAtLeast(1) - 1) * SEARCH_PAGE).take(SEARCH_PAGE)
        val alert = t(lang, "Found ${found.size} ${if (found.size == 1) "result" else "results"} for «${esc(q)}»", "Найдено ${found.size} по запросу «${esc(q)}»")
        val enc = java.net.URLEncoder.encode(q, "UTF-8")
        val body = """<main><div class="nx-alert"><p class="nx-alert__text">$alert</p></div>""" +
            shown.joinToString("", """<div class="nx-list">""", "</div>") { card(lang, it) } +
            (if (found.isEmpty()) "" else pager(page, pages) { n ->
                "/${lang.prefix}?do=search&subaction=search&full_search=0&search_start=$n&story=$enc"
            }) + "</main>"
        return page(lang, t(lang, "Search", "Поиск"), body)
    }

    private fun tagIndex(lang: Lang): String {
        val links = data.tags.joinToString(" ") { tag ->
            val n = appsWithTag(tag.slug).size
            """<a class="nx-tag" href="${tagUrl(lang, tag)}" title="${t(lang, if (n == 1) "1 app" else "$n apps", "$n " + ruApps(n))}">${esc(tag.name(lang.code))}</a>"""
        }
        return page(lang, t(lang, "Tags", "Теги"), "<main><h1>${t(lang, "Tags", "Теги")}</h1>$links</main>")
    }

    private fun detail(lang: Lang, a: AppData): String {
        val l = lang.code
        val cat = data.categories.firstOrNull { it.slug == a.category }
        val apk = files.getValue(a.id * 100 + 1)
        val xapk = files[a.id * 100 + 2]
        val votes = a.likes + a.dislikes
        val pct = if (votes == 0) 0 else a.likes * 100 / votes
        val similar = (data.apps.filter { it.id != a.id && it.kind == a.kind && it.category == a.category } +
            data.apps.filter { it.id != a.id && it.kind == a.kind && it.category != a.category }).take(4)
        val sb = StringBuilder("<main>")
        sb.append("""<img class="nx-detail__icon" src="${icon(a)}" alt=""><h1 class="nx-detail__name">${esc(a.title)}</h1>""")
        sb.append("""<p class="nx-detail__headline">${esc(a.headline.of(l))}</p>""")
        if (cat != null) sb.append("""<a class="nx-detail__cat" href="/${lang.prefix}${if (a.isGame) lang.games else lang.apps}${cat.slug}/">${esc(cat.name(l))}</a>""")
        sb.append("""<div class="nx-detail__badges">${a.badges.joinToString("") { badge(lang, it) }}</div>""")
        a.abis.forEach { sb.append("""<span class="nx-detail__abi">${esc(it)}</span>""") }
        sb.append("""<dl class="nx-specs">""")
        sb.append("""<div class="nx-specs__row"><dt>${t(lang, "Version", "Версия")}</dt><dd itemprop="softwareVersion">${esc(a.version)}</dd></div>""")
        sb.append("""<div class="nx-specs__row"><dt>${t(lang, "Size", "Размер")}</dt><dd itemprop="fileSize">${humanSize(apk.size)}</dd></div>""")
        sb.append("""<div class="nx-specs__row nx-specs__date"><dt>${t(lang, "Updated", "Обновлено")}</dt><dd><time itemprop="datePublished" datetime="${a.updated}">${date(lang, a.updated)}</time></dd></div>""")
        sb.append("""<div class="nx-specs__row"><dt>Android</dt><dd><meta itemprop="operatingSystem" content="ANDROID">${androidVersion(a.minSdk)}+</dd></div>""")
        sb.append("""<div class="nx-specs__row"><dt>Google Play</dt><dd><a href="https://play.google.com/store/apps/details?id=${a.packageName}">${t(lang, "open", "открыть")}</a></dd></div>""")
        sb.append("</dl>")
        sb.append("""<div class="nx-screens">""")
        for (i in 1..a.screenshots) {
            val full = "/img/shot-${a.id}-$i.png"
            val thumb = "$full?w=180&amp;h=320"
            sb.append(if (i == 1) """<a href="$full"><img src="$thumb" alt=""></a>""" else """<a href="$full"><img data-src="$thumb" alt=""></a>""")
        }
        sb.append("</div>")
        sb.append(a.description.of(l).joinToString("", """<div class="nx-detail__desc">""", "</div>") { "<p>${esc(it)}</p>" })
        val mod = a.modInfo.of(l)
        if (mod.isNotEmpty()) sb.append(mod.joinToString("", """<div class="nx-detail__mod"><ul>""", "</ul></div>") { "<li>${esc(it)}</li>" })
        sb.append("""<div class="nx-faq">""")
        sb.append(faq(t(lang, "Is the file safe?", "Безопасен ли файл?"),
            t(lang, "Each file's SHA-256 is listed on its download page.", "SHA-256 каждого файла указан на странице загрузки.")))
        sb.append(faq(t(lang, "Which Android do I need?", "Какой нужен Android?"), "Android ${androidVersion(a.minSdk)}+"))
        sb.append("</div>")
        sb.append("""<div class="nx-rating"><span class="nx-rating__pct">$pct</span><span class="nx-rating__likes">${grouped(a.likes)}</span>""")
        sb.append("""<span class="nx-rating__dislikes">${grouped(a.dislikes)}</span><span class="nx-rating__votes">${grouped(votes)}</span></div>""")
        sb.append("""<div class="nx-files">""")
        val modSuffix = if ("mod" in a.badges) " MOD" else ""
        sb.append("""<div class="nx-file"><a class="nx-file__link" href="/${lang.prefix}download/${apk.id}/" data-file-id="${apk.id}">""")
        sb.append("""<span class="nx-file__title">${esc(a.title + modSuffix)}</span><span class="nx-file__ext">APK</span><span class="nx-file__meta">APK · ${humanSize(apk.size)}</span></a>""")
        if (a.abis.size == 1) sb.append("""<p class="nx-file__note">${t(lang, "${a.abis[0]} only", "только ${a.abis[0]}")}</p>""")
        sb.append("</div>")
        if (xapk != null) {
            sb.append("""<div class="nx-file"><a class="nx-file__link" href="/${lang.prefix}download/?id=${xapk.id}">""")
            sb.append("""<span class="nx-file__title">${esc(a.title)} (XAPK)</span><span class="nx-file__ext">XAPK</span><span class="nx-file__meta">XAPK · ${humanSize(xapk.size)}</span></a>""")
            sb.append("""<p class="nx-file__note">${t(lang, "Includes game data (OBB)", "С кэшем игры (OBB)")}</p></div>""")
        }
        sb.append("</div>")
        if (similar.isNotEmpty()) {
            sb.append("""<section class="nx-similar"><h2>${t(lang, "Similar", "Похожие")}</h2>${similar.joinToString("") { card(lang, it) }}</section>""")
        }
        sb.append("</main>")
        return page(lang, a.title, sb.toString())
    }

    private fun faq(q: String, a: String) =
        """<div class="nx-faq__item"><h3 class="nx-faq__q">${esc(q)}</h3><div class="nx-faq__a">${esc(a)}</div></div>"""

    /** The download page of one file: a fresh direct link that expires after [linkTtlSec]. */
    private fun cdn(lang: Lang, idText: String): String? {
        val f = idText.toIntOrNull()?.let { files[it] } ?: return null
        val a = f.app
        val exp = clock.now() / 1000 + linkTtlSec
        val link = "/files/${f.id}/${f.name}?exp=$exp&amp;sig=${sig(f.id, exp)}"
        val body = """<main><img class="nx-cdn__icon" src="${icon(a)}" alt=""><h1 class="nx-cdn__title">${esc(a.title)}</h1>""" +
            """<div data-file="${esc(f.name)}" data-abis="${a.abis.joinToString(", ")}"></div><dl class="nx-cdn__specs">""" +
            """<div class="nx-specs__row"><dt>${t(lang, "Version", "Версия")}</dt><dd>${esc(a.version)}</dd></div>""" +
            """<div class="nx-specs__row"><dt>${t(lang, "Size", "Размер")}</dt><dd>${humanSize(f.size)}</dd></div>""" +
            """<div class="nx-specs__row"><dt>${t(lang, "Package", "Пакет")}</dt><dd>${a.packageName}</dd></div>""" +
            """<div class="nx-specs__row"><dt>${t(lang, "Min SDK", "Мин. SDK")}</dt><dd>${a.minSdk}</dd></div>""" +
            """<div class="nx-specs__row"><dt>SHA-256</dt><dd><code>${f.sha256}</code></dd></div></dl>""" +
            """<a class="nx-cdn__link" href="$link">${t(lang, "Download", "Скачать")}</a></main>"""
        return page(lang, a.title, body)
    }

    private fun newsList(lang: Lang, rest: String): String? {
        val (_, page) = paged(rest) ?: return null
        if (page > 1) return null
        val body = "<main><h1>${t(lang, "News", "Новости")}</h1>" +
            data.news.joinToString("", """<div class="nx-list">""", "</div>") { newsCard(lang, it) } + pager(1, 1) { "" } + "</main>"
        return page(lang, t(lang, "News", "Новости"), body)
    }

    private fun article(lang: Lang, rest: String): String? {
        val id = Regex("""^news/(\d+)-""").find(rest)?.groupValues?.get(1)?.toInt() ?: return null
        val n = data.news.firstOrNull { it.id == id } ?: return null
        val body = """<main><article><h1 class="nx-article__title">${esc(n.title.of(lang.code))}</h1>""" +
            """<div class="nx-article__meta"><time datetime="${n.date}">${date(lang, n.date)}</time><span>${esc(n.author)}</span></div>""" +
            """<img class="nx-article__cover" src="/img/news-${n.id}.png" alt="">""" +
            n.body.of(lang.code).joinToString("", """<div class="nx-article__body">""", "</div>") { "<p>${esc(it)}</p>" } +
            "</article></main>"
        return page(lang, n.title.of(lang.code), body)
    }

    // ── files and images ────────────────────────────────────────────────────────
    private fun sig(fileId: Int, exp: Long): String =
        MessageDigest.getInstance("SHA-256").digest("$secret|$fileId|$exp".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    private fun fileDownload(ex: HttpExchange, rest: String, q: Map<String, String>) {
        val f = rest.substringBefore('/').toIntOrNull()?.let { files[it] }
        if (f == null || rest.substringAfter('/') != f.name) return ex.text(404, "text/plain", "no such file")
        val exp = q["exp"]?.toLongOrNull()
        // A link without a valid signature, or past its lifetime, is refused as the file host does.
        if (exp == null || q["sig"] != sig(f.id, exp) || clock.now() / 1000 > exp) {
            return ex.text(403, "text/plain", "link expired")
        }
        ex.file(f.file, if (f.ext == "apk") "application/vnd.android.package-archive" else "application/zip")
    }

    private fun image(ex: HttpExchange, name: String, q: Map<String, String>) {
        if (!name.endsWith(".png")) return ex.text(404, "text/plain", "no such image")
        val parts = name.removeSuffix(".png").split('-')
        val (dw, dh) = Images.defaultSize(parts[0])
        val w = (q["w"]?.toIntOrNull() ?: dw).coerceIn(1, 2048)
        val h = (q["h"]?.toIntOrNull() ?: dh).coerceIn(1, 2048)
        val rgb = Images.parseColor(q["c"])
            ?: parts.getOrNull(1)?.toIntOrNull()?.let { id -> data.apps.firstOrNull { it.id == id } }?.let { Images.parseColor(it.color) }
            ?: Images.colorFor(name)
        ex.responseHeaders.set("Cache-Control", "max-age=86400")
        ex.bytes(200, "image/png", Images.png(w, h, rgb))
    }

    // ── pieces ──────────────────────────────────────────────────────────────────
    private fun card(lang: Lang, a: AppData): String {
        val cat = data.categories.firstOrNull { it.slug == a.category }?.name(lang.code).orEmpty()
        return """<div class="nx-app"><img class="nx-app__icon" src="${icon(a)}" alt="">""" +
            """<a class="nx-app__title" href="${detailUrl(lang, a)}">${esc(a.title)}</a>""" +
            """<div class="nx-app__meta"><span class="nx-app__ver">${esc(a.version)}</span>""" +
            a.badges.joinToString("") { badge(lang, it) } +
            """<span class="nx-app__cat">${esc(cat)}</span></div></div>"""
    }

    private fun feature(lang: Lang, a: AppData): String {
        val small = "${root}img/bg-${a.id}.png?w=480&amp;h=270"
        val big = "${root}img/bg-${a.id}.png?w=960&amp;h=540"
        return """<div class="nx-feature"><img class="nx-feature__bg" src="/img/bg-${a.id}.png?w=480&amp;h=270" srcset="$small 480w, $big 960w" alt="">""" +
            """<img class="nx-app__icon" src="${icon(a)}" alt=""><a class="nx-feature__title" href="${detailUrl(lang, a)}">${esc(a.title)}</a>""" +
            """<p class="nx-feature__sub">${esc(a.headline.of(lang.code))}</p></div>"""
    }

    private fun newsCard(lang: Lang, n: NewsData): String =
        """<article class="nx-news"><img class="nx-news__cover" src="/img/news-${n.id}.png?w=640&amp;h=360" alt="">""" +
            """<a class="nx-news__title" href="/${lang.prefix}news/${n.id}-${n.slug}.html">${esc(n.title.of(lang.code))}</a>""" +
            """<div class="nx-news__meta"><time datetime="${n.date}">${date(lang, n.date)}</time><span>${esc(n.author)}</span></div></article>"""

    private fun badge(lang: Lang, b: String): String {
        val text = when (b) {
            "mod" -> t(lang, "MOD", "МОД")
            "upd" -> t(lang, "UPD", "ОБН")
            "paid" -> t(lang, "Paid", "Платно")
            "free" -> t(lang, "Free", "Бесплатно")
            else -> b
        }
        return """<span class="nx-badge nx-badge--$b">${esc(text)}</span>"""
    }

    private fun icon(a: AppData) = "/img/icon-${a.id}.png"
    private fun detailUrl(lang: Lang, a: AppData) = "/${lang.prefix}${a.id}-${a.slug}.html"
    private fun tagUrl(lang: Lang, tag: TagData) = "/${lang.prefix}tags/${tag.slug}/"
    private fun appsWithTag(slug: String) = byNewest.filter { slug in it.tags }

    private fun t(lang: Lang, en: String, ru: String) = if (lang.code == "ru") ru else en

    /** 1 приложение, 2 приложения, 5 приложений. */
    private fun ruApps(n: Int) = when {
        n % 10 == 1 && n % 100 != 11 -> "приложение"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "приложения"
        else -> "приложений"
    }

    private fun date(lang: Lang, iso: String): String {
        val d = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
        val loc = if (lang.code == "ru") Locale.forLanguageTag("ru") else Locale.ENGLISH
        return d.format(DateTimeFormatter.ofPattern(if (lang.code == "ru") "d MMMM yyyy" else "d MMM yyyy", loc))
    }

    private fun grouped(n: Int) = String.format(Locale.US, "%,d", n).replace(',', ' ')

    /**
     * Levels between the listed ones round down to the release below, unlike Android's own
     * numbering: 25 shows 7.0 though API 25 is Android 7.1, 27 shows 8.0 though it is 8.1, 32
     * shows 12 though it is 12L, 22 shows 5.0 though it is 5.1, and every level under 21 shows
     * 4.4.
     */
    private fun androidVersion(sdk: Int) = when {
        sdk >= 34 -> "14"; sdk >= 33 -> "13"; sdk >= 31 -> "12"; sdk >= 30 -> "11"; sdk >= 29 -> "10"
        sdk >= 28 -> "9"; sdk >= 26 -> "8.0"; sdk >= 24 -> "7.0"; sdk >= 23 -> "6.0"; sdk >= 21 -> "5.0"
        else -> "4.4"
    }

    private fun page(lang: Lang, title: String, main: String): String =
        """<!DOCTYPE html><html lang="${lang.code}"><head><meta charset="utf-8">""" +
            """<meta name="viewport" content="width=device-width, initial-scale=1"><title>${esc(title)}</title></head>""" +
            """<body><header class="nx-header"><a href="/${lang.prefix}">Catalogue</a></header>$main</body></html>"""

    companion object {
        val EN = Lang("en", "en/", "android/games/", "android/apps/")
        val RU = Lang("ru", "", "android/igry/", "android/programmy/")
        const val LIST_PAGE = 6
        const val SEARCH_PAGE = 6
    }
}
