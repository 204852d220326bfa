// Stands in for the app's backend API (core/backend/Backend.kt, base BuildConfig.API_BASE): every
// endpoint the app calls, with state kept per device while it runs. POST v1/boot, GET v1/me,
// POST v1/referral/apply, POST v1/redeem, GET v1/push, GET v1/tasks, POST v1/tasks/claim,
// GET v1/apps, GET v1/apps/{id}, GET v1/games, POST v1/events; plus what those answers point at on
// this host: the custom apps' APK files (/files/...), the mini-games' HTML5 pages (/play/{id}/) and
// the invite link page (/r/{CODE}). Rules, tasks, custom apps, mini-games, pushes, announcements and
// house ads come from resources/stubs/backend.json.
package app.privavik.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class BackendStub(
    val data: BackendData,
    private val clock: StubClock,
    /** Root of the site stub, where the images named in backend.json are served. */
    private val siteRoot: String,
    port: Int,
) {
    /** One device's account. */
    class Account(val device: String, val code: String, val firstSeen: Long) {
        var coins = 0
        var referrals = 0
        var referredBy: String? = null
        var adFreeUntil = 0L
        var banned = false
        var checkinDay: String? = null
        var streak = 0
        /** Claims per "day|task". */
        val claims = HashMap<String, Int>()
        val events = ArrayList<JsonObject>()
    }

    private val accounts = HashMap<String, Account>()
    private val byCode = HashMap<String, Account>()
    private val pushes = ArrayList(data.push)

    private val appFiles: Map<Long, File> = data.apps.associate { it.id to Apks.apk(it.spec) }

    private val served = serve("api", port, ::handle)
    val root: String = served.root
    fun stop() = served.stop()

    // ── hooks for tests and runs ────────────────────────────────────────────────
    /** Adds a push item after the existing ones; returns its id. */
    fun addPush(title: String, message: String, url: String = "", image: String = ""): Long = synchronized(this) {
        val id = (pushes.maxOfOrNull { it.id } ?: 0) + 1
        pushes += PushData(id, title, message, image, url)
        id
    }

    /** While set, every call is answered 503, as a backend that cannot be reached, and counted in [refused]. */
    @Volatile var down = false
    @Volatile var refused = 0

    fun grantCoins(device: String, coins: Int) = synchronized(this) { account(device).coins += coins }
    fun setBanned(device: String, banned: Boolean) = synchronized(this) { account(device).banned = banned }
    fun events(device: String): List<JsonObject> = synchronized(this) { accounts[device]?.events?.toList().orEmpty() }
    fun user(device: String): JsonObject? = synchronized(this) { accounts[device]?.let(::userJson) }

    // ── routing ─────────────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        // A backend that truly cannot be reached gives the client a connection failure with no
        // status at all; here the connection succeeds and a 503 with a JSON body comes back, so
        // the app sees an HTTP error rather than an I/O error.
        if (down) return ex.json(503, """{"error":"unavailable"}""").also { refused++ }
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val q = ex.query()
        fun need(m: String): Boolean {
            if (method == m || (m == "GET" && method == "HEAD")) return true
            ex.json(405, """{"error":"method not allowed"}""")
            return false
        }
        when {
            path == "/v1/boot" -> if (need("POST")) body(ex) { boot(it) }
            path == "/v1/me" -> if (need("GET")) withDevice(ex, q["device"]) { mapOf("user" to userJson(it), "result" to "ok").toJson() }
            path == "/v1/referral/apply" -> if (need("POST")) body(ex) { b ->
                val u = account(b.device()!!)
                val result = applyCode(u, b.str("code").orEmpty())
                mapOf("user" to userJson(u), "result" to result).toJson()
            }
            path == "/v1/redeem" -> if (need("POST")) body(ex) { b ->
                val u = account(b.device()!!)
                val result = redeem(u)
                mapOf("user" to userJson(u), "result" to result).toJson()
            }
            path == "/v1/push" -> if (need("GET")) ex.json(200, push(q["since"]?.toLongOrNull() ?: 0))
            path == "/v1/tasks" -> if (need("GET")) withDevice(ex, q["device"]) { u ->
                buildJsonObject { put("state", tasksState(u)); put("user", userJson(u)) }.toString()
            }
            path == "/v1/tasks/claim" -> if (need("POST")) body(ex) { b ->
                val u = account(b.device()!!)
                val (result, coins) = claim(u, b.str("task").orEmpty())
                buildJsonObject {
                    put("state", tasksState(u)); put("user", userJson(u)); put("result", result); put("coins", coins)
                }.toString()
            }
            path == "/v1/apps" || path == "/v1/apps/" -> if (need("GET")) ex.json(200, buildJsonObject {
                putJsonArray("apps") { data.apps.forEach { add(appJson(it)) } }
            }.toString())
            path.startsWith("/v1/apps/") -> if (need("GET")) {
                val app = path.removePrefix("/v1/apps/").trimEnd('/').toLongOrNull()?.let { id -> data.apps.firstOrNull { it.id == id } }
                if (app == null) ex.json(404, """{"error":"no such app"}""")
                else ex.json(200, buildJsonObject { put("app", appJson(app)) }.toString())
            }
            path == "/v1/games" -> if (need("GET")) ex.json(200, buildJsonObject {
                putJsonArray("games") { data.games.forEach { add(gameJson(it)) } }
            }.toString())
            path == "/v1/events" -> if (need("POST")) body(ex) { b ->
                val events = runCatching { b["events"]!!.jsonArray.map { it.jsonObject } }.getOrNull()
                    ?: return@body null
                val u = account(b.device()!!)
                u.events += events
                if (u.events.size > 2000) u.events.subList(0, u.events.size - 2000).clear()
                buildJsonObject { put("ok", true); put("received", events.size) }.toString()
            }
            path.startsWith("/files/") -> {
                val f = appFiles.values.firstOrNull { it.name == path.removePrefix("/files/") }
                if (f == null) ex.json(404, """{"error":"no such file"}""")
                else if (need("GET")) ex.file(f, "application/vnd.android.package-archive")
            }
            path.startsWith("/play/") -> {
                val g = path.removePrefix("/play/").trimEnd('/').toLongOrNull()?.let { id -> data.games.firstOrNull { it.id == id } }
                if (g == null) ex.html(404, "<h1>No such game</h1>") else ex.html(200, gamePage(g))
            }
            path.startsWith("/r/") -> {
                val code = esc(path.removePrefix("/r/").trimEnd('/').uppercase())
                ex.html(200, """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Invite</title></head><body>""" +
                    """<h1>Your friend invites you</h1><p>Code: <b>$code</b></p><a href="privavik://ref/$code">Open in PrivaVik</a></body></html>""")
            }
            else -> ex.json(404, """{"error":"not found"}""")
        }
    }

    private fun JsonObject.str(k: String): String? = runCatching { this[k]?.jsonPrimitive?.contentOrNull }.getOrNull()
    private fun JsonObject.device(): String? = str("device")?.takeIf { it.isNotBlank() }

    /** Parses a JSON object body with a device; 400 when it has none. [answer] returns the JSON, or null for 400. */
    private fun body(ex: HttpExchange, answer: (JsonObject) -> String?) {
        val obj = runCatching {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        }.getOrNull()
        if (obj?.device() == null) return ex.json(400, """{"error":"bad request"}""")
        val out = synchronized(this) { answer(obj) }
        if (out == null) ex.json(400, """{"error":"bad request"}""") else ex.json(200, out)
    }

    private fun withDevice(ex: HttpExchange, device: String?, answer: (Account) -> String) {
        if (device.isNullOrBlank()) return ex.json(400, """{"error":"device missing"}""")
        ex.json(200, synchronized(this) { answer(account(device)) })
    }

    private fun Map<String, Any>.toJson(): String = buildJsonObject {
        for ((k, v) in this@toJson) when (v) {
            is JsonObject -> put(k, v)
            is String -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
        }
    }.toString()

    // ── accounts ────────────────────────────────────────────────────────────────
    /** The device's account, made on first contact with an invite code of its own. */
    private fun account(device: String): Account = accounts.getOrPut(device) {
        Account(device, newCode(device), clock.now()).also { byCode[it.code] = it }
    }

    /** A stable 6-letter code from the device id, re-hashed on a clash. */
    private fun newCode(device: String): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var seed = device
        while (true) {
            val h = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            val code = (0 until 6).map { alphabet[(h[it].toInt() and 0xFF) % alphabet.length] }.joinToString("")
            if (code !in byCode) return code
            seed += "+"
        }
    }

    private val windowMs get() = data.referral.applyWindowDays * 86_400_000L

    private fun canApply(u: Account) =
        data.referral.enabled && u.referredBy == null && clock.now() - u.firstSeen < windowMs

    private fun userJson(u: Account): JsonObject = buildJsonObject {
        put("code", u.code)
        put("coins", u.coins)
        put("referrals", u.referrals)
        put("referred", u.referredBy != null)
        put("adFreeUntil", u.adFreeUntil)
        put("banned", u.banned)
        put("canApplyCode", canApply(u))
        put("firstSeen", u.firstSeen)
    }

    private fun boot(b: JsonObject): String {
        val device = b.device()!!
        val isNew = device !in accounts
        val u = account(device)
        b.str("ref")?.takeIf { it.isNotBlank() }?.let { applyCode(u, it) }
        val vc = runCatching { b["vc"]?.jsonPrimitive?.intOrNull }.getOrNull() ?: 0
        return buildJsonObject {
            put("user", userJson(u))
            put("isNew", isNew)
            put("serverTime", clock.now())
            putJsonArray("announcements") {
                data.announcements
                    .filter { (it.minVersion == 0 || vc >= it.minVersion) && (it.maxVersion == 0 || vc <= it.maxVersion) }
                    .forEach { a ->
                        add(buildJsonObject {
                            put("id", a.id); put("title", a.title)
                            put("message", a.message)
                            put("image", img(a.image))
                            put("buttonText", a.buttonText)
                            put("buttonUrl", a.buttonUrl)
                            put("frequency", a.frequency); put("dismissible", a.dismissible)
                            put("minVersion", a.minVersion); put("maxVersion", a.maxVersion)
                        })
                    }
            }
            putJsonArray("houseAds") {
                data.houseAds.forEach { h ->
                    add(buildJsonObject {
                        put("id", h.id); put("type", h.type); put("weight", h.weight); put("title", h.title)
                        put("body", h.body); put("image", img(h.image)); put("icon", img(h.icon)); put("url", h.url)
                        put("cta", h.cta)
                    })
                }
            }
        }.toString()
    }

    /** Applies a friend's invite code: once, within the window, never one's own. */
    private fun applyCode(u: Account, raw: String): String {
        val code = raw.trim().uppercase()
        val r = data.referral
        return when {
            !r.enabled -> "disabled"
            u.referredBy != null -> "already"
            clock.now() - u.firstSeen >= windowMs -> "expired"
            code == u.code -> "self"
            else -> {
                val owner = byCode[code] ?: return "invalid"
                u.referredBy = owner.device
                u.coins += r.newUserCoins
                owner.coins += r.rewardCoins
                owner.referrals++
                "ok"
            }
        }
    }

    /** Buys an ad-free window with coins; a window still running is extended. */
    private fun redeem(u: Account): String {
        val r = data.referral
        if (!r.enabled) return "disabled"
        if (u.coins < r.adFreeCost) return "not_enough_coins"
        u.coins -= r.adFreeCost
        u.adFreeUntil = maxOf(clock.now(), u.adFreeUntil) + r.adFreeHours * 3_600_000L
        return "ok"
    }

    // ── tasks ───────────────────────────────────────────────────────────────────
    /** The task day "yyyy-MM-dd" at [ms] in the tasks' time zone (UTC + tzOffsetMin). */
    private fun day(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms + data.tzOffsetMin * 60_000L))
    }

    private class Checkin(val today: String, val claimedToday: Boolean, val streak: Int, val index: Int)

    private fun checkin(u: Account): Checkin {
        val now = clock.now()
        val today = day(now)
        val claimed = u.checkinDay == today
        // The streak holds while the last check-in was today or yesterday.
        val streak = if (claimed || u.checkinDay == day(now - 86_400_000L)) u.streak else 0
        val n = data.checkinRewards.size.coerceAtLeast(1)
        val index = if (claimed) (streak - 1).mod(n) else streak % n
        return Checkin(today, claimed, streak, index)
    }

    private fun tasksState(u: Account): JsonObject {
        val c = checkin(u)
        val rewards = data.checkinRewards
        return buildJsonObject {
            put("day", c.today)
            put("enabled", data.tasksEnabled)
            putJsonObject("checkin") {
                put("enabled", rewards.isNotEmpty())
                putJsonArray("rewards") { rewards.forEach { add(it) } }
                put("streak", c.streak)
                put("claimedToday", c.claimedToday)
                put("index", c.index)
                put("nextReward", rewards.getOrElse(if (c.claimedToday) c.streak % rewards.size.coerceAtLeast(1) else c.index) { 0 })
            }
            putJsonArray("tasks") {
                data.tasks.forEach { t ->
                    add(buildJsonObject {
                        put("id", t.id); put("enabled", t.enabled); put("coins", t.coins); put("limit", t.limit)
                        put("done", u.claims["${c.today}|${t.id}"] ?: 0); put("minutes", t.minutes); put("count", t.count)
                    })
                }
            }
        }
    }

    /** Claims the check-in (once a day, growing the streak) or a task (up to its limit per day). */
    private fun claim(u: Account, task: String): Pair<String, Int> {
        if (!data.tasksEnabled) return "disabled" to 0
        if (u.banned) return "banned" to 0
        val c = checkin(u)
        if (task == "checkin") {
            val rewards = data.checkinRewards
            if (rewards.isEmpty()) return "disabled" to 0
            if (c.claimedToday) return "already" to 0
            val coins = rewards[c.index]
            u.streak = c.streak + 1
            u.checkinDay = c.today
            u.coins += coins
            return "ok" to coins
        }
        val t = data.tasks.firstOrNull { it.id == task } ?: return "unknown" to 0
        if (!t.enabled) return "disabled" to 0
        val key = "${c.today}|${t.id}"
        val done = u.claims[key] ?: 0
        if (done >= t.limit) return "limit" to 0
        u.claims[key] = done + 1
        u.coins += t.coins
        return "ok" to t.coins
    }

    // ── push, apps, games ───────────────────────────────────────────────────────
    private fun push(since: Long): String = synchronized(this) {
        val items = pushes.filter { it.id > since }.sortedBy { it.id }
        buildJsonObject {
            putJsonArray("items") {
                items.forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id); put("title", p.title); put("message", p.message)
                        put("image", img(p.image)); put("url", p.url)
                    })
                }
            }
            put("last", maxOf(pushes.maxOfOrNull { it.id } ?: 0, 0))
        }.toString()
    }

    private fun appJson(a: CustomAppData): JsonObject {
        val f = appFiles.getValue(a.id)
        val c = a.color.removePrefix("#")
        return buildJsonObject {
            put("id", a.id); put("kind", a.kind); put("title", a.title); put("package", a.packageName)
            put("version", a.version); put("size", humanSize(f.length())); put("category", a.category)
            put("icon", "${siteRoot}img/custom-${a.id}-icon.png?w=192&h=192&c=$c")
            put("banner", "${siteRoot}img/custom-${a.id}-banner.png?w=960&h=400&c=$c")
            putJsonArray("badges") { a.badges.forEach { add(it) } }
            put("featured", a.featured); put("downloads", a.downloads)
            put("description", a.description); put("modInfo", a.modInfo)
            put("downloadUrl", "${root}files/${f.name}")
            putJsonArray("screenshots") {
                (1..a.screenshots).forEach { add("${siteRoot}img/custom-${a.id}-shot-$it.png?w=540&h=960&c=$c") }
            }
        }
    }

    private fun gameJson(g: MiniGameData): JsonObject = buildJsonObject {
        put("id", g.id); put("title", g.title); put("category", g.category)
        put("thumb", "${siteRoot}img/game-${g.id}.png?w=512&h=288&c=${g.color.removePrefix("#")}")
        put("url", "${root}play/${g.id}/")
        put("orientation", g.orientation); put("featured", g.featured); put("description", g.description)
    }

    private fun img(path: String): String = when {
        path.isBlank() || path.startsWith("http") -> path
        else -> siteRoot + path.removePrefix("/")
    }

    /** A small HTML5 game: tap the moving dot before it jumps away. */
    private fun gamePage(g: MiniGameData): String = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(g.title)}</title>
<style>html,body{margin:0;height:100%;background:#111;color:#fff;font-family:sans-serif}canvas{display:block;width:100%;height:100%}
#s{position:fixed;top:8px;left:12px;font-size:20px}</style></head>
<body><div id="s">${esc(g.title)}: 0</div><canvas id="c"></canvas>
<script>
var c=document.getElementById('c'),x=c.getContext('2d'),s=document.getElementById('s'),score=0,dot={x:0,y:0,r:30};
function size(){c.width=innerWidth;c.height=innerHeight;}
function move(){dot.x=dot.r+Math.random()*(c.width-2*dot.r);dot.y=dot.r+Math.random()*(c.height-2*dot.r);}
function draw(){x.clearRect(0,0,c.width,c.height);x.fillStyle='${g.color.ifBlank { "#FF006E" }}';x.beginPath();x.arc(dot.x,dot.y,dot.r,0,7);x.fill();}
c.addEventListener('pointerdown',function(e){var dx=e.clientX-dot.x,dy=e.clientY-dot.y;if(dx*dx+dy*dy<=dot.r*dot.r){score++;s.textContent='${esc(g.title).replace("'", "")}: '+score;}move();draw();});
addEventListener('resize',function(){size();move();draw();});
size();move();draw();setInterval(function(){move();draw();},1500);
</script></body></html>"""
}
