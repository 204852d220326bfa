// Stands in for the remote config server (core/config/ConfigRepository.refresh, URL
// BuildConfig.CONFIG_URL): GET v1/config answers the RemoteConfig JSON, with the site's EN and RU
// bases on the site stub and the switches that turn each feature on (games, referral, tasks, ads
// in test mode, house ads). The selectors are left to core.config.Selectors' defaults, which the
// site stub's HTML follows. [patch] merges overrides into the served JSON (e.g. maintenance).
package app.privavik.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

class ConfigStub(
    siteRoot: String,
    apiRoot: String,
    backend: BackendData,
    trending: List<String>,
    port: Int,
) {
    @Volatile private var config: JsonObject = buildJsonObject {
        put("schemaVersion", 1)
        put("countdownSeconds", 5)
        putJsonObject("site") {
            for (lang in listOf(SiteStub.EN, SiteStub.RU)) putJsonObject(lang.code) {
                put("base", siteRoot + lang.prefix)
                put("games", lang.games)
                put("apps", lang.apps)
                put("news", "news/")
                put("tags", "tags/")
                put("search", "?do=search&subaction=search&full_search=0&search_start={page}&story={q}")
                put("pagePattern", "page/{page}/")
            }
        }
        putJsonObject("ads") {
            put("enabled", true)
            put("testMode", true)
            putJsonObject("adsterra") { put("siteUrl", siteRoot) }
        }
        putJsonObject("app") { put("latestVersionCode", 0) }
        putJsonObject("maintenance") { put("enabled", false) }
        putJsonObject("links") {
            put("website", siteRoot + SiteStub.EN.prefix)
            put("telegram", siteRoot + "channel/")
            put("share", siteRoot + SiteStub.EN.prefix)
        }
        putJsonArray("trending") { trending.forEach { add(it) } }
        putJsonObject("referral") {
            val r = backend.referral
            put("enabled", r.enabled)
            put("rewardCoins", r.rewardCoins)
            put("newUserCoins", r.newUserCoins)
            put("adFreeCost", r.adFreeCost)
            put("adFreeHours", r.adFreeHours)
            put("applyWindowDays", r.applyWindowDays)
            put("linkBase", apiRoot)
        }
        putJsonObject("games") { put("enabled", true) }
        putJsonObject("house") { put("enabled", true) }
        putJsonObject("tasks") {
            put("enabled", backend.tasksEnabled)
            put("tzOffsetMin", backend.tzOffsetMin)
        }
    }

    private val served = serve("config", port) { ex ->
        when {
            ex.requestURI.path != "/v1/config" -> ex.json(404, """{"error":"not found"}""")
            ex.requestMethod != "GET" && ex.requestMethod != "HEAD" -> ex.json(405, """{"error":"method not allowed"}""")
            else -> {
                ex.responseHeaders.set("Cache-Control", "no-cache")
                ex.json(200, config.toString())
            }
        }
    }
    val root: String = served.root
    val url: String = root + "v1/config"
    fun stop() = served.stop()

    /** The JSON served now. */
    val json: JsonObject get() = config

    /** Merges [overrides] (a JSON object) into the served config, object by object. */
    fun patch(overrides: String) {
        config = merge(config, Json.parseToJsonElement(overrides).jsonObject)
    }

    private fun merge(a: JsonObject, b: JsonObject): JsonObject = JsonObject(
        a + b.mapValues { (k, v) ->
            val old: JsonElement? = a[k]
            if (old is JsonObject && v is JsonObject) merge(old, v) else v
        },
    )
}
