package app.privavik.core.backend

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import app.privavik.BuildConfig
import app.privavik.core.config.ConfigRepository

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the app's backend: boot, user (invite/ad-free), server tasks,
 * house-ad selection, announcements, custom apps, mini-games and batched
 * event tracking through [track].
 */
class Backend(
    private val context: Context,
    private val scope: CoroutineScope,
    private val config: ConfigRepository,
) {
    /**
     * These must stay above the state flows below, whose initializers read the cache through json
     * and dir.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    private val prefs = context.getSharedPreferences("backend", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "backend").apply { mkdirs() }

    private val base = BuildConfig.API_BASE

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    val deviceId: String by lazy { computeDeviceId() }

    // ---- user ------------------------------------------------------------

    private val _user = MutableStateFlow(readCache("user.json", BackendUser.serializer()))
    val user: StateFlow<BackendUser?> = _user.asStateFlow()

    private val _announcements = MutableStateFlow<List<Announcement>>(emptyList())
    val announcements: StateFlow<List<Announcement>> = _announcements.asStateFlow()

    private val _houseAds = MutableStateFlow(readCache("house.json", ListSerializer(HouseAd.serializer())) ?: emptyList())
    val houseAds: StateFlow<List<HouseAd>> = _houseAds.asStateFlow()

    private val _apps = MutableStateFlow(readCache("apps.json", ListSerializer(CustomApp.serializer())) ?: emptyList())
    val customApps: StateFlow<List<CustomApp>> = _apps.asStateFlow()

    private val _games = MutableStateFlow(readCache("games.json", ListSerializer(MiniGame.serializer())) ?: emptyList())
    val games: StateFlow<List<MiniGame>> = _games.asStateFlow()

    /** Server clock minus local clock, taken from the last successful boot. */
    private var clockOffset: Long = prefs.getLong("clock_offset", 0L)
    /**
     * The offset is 0 until a boot has succeeded, so this is then the local clock.
     */
    private fun serverNow(): Long = System.currentTimeMillis() + clockOffset

    /** Ad-free right now. */
    fun isAdFree(): Boolean = (_user.value?.adFreeUntil ?: 0L) > serverNow()
    fun adFreeRemainingMs(): Long = ((_user.value?.adFreeUntil ?: 0L) - serverNow()).coerceAtLeast(0)

    /** Your invite link — the share action. */
    val inviteLink: String
        get() {
            // Falls back to this client's own base when the referral base is blank. Trailing
            // slashes are trimmed so the link below has a single slash.
            val base = config.current.referral.linkBase.ifBlank { this.base }.trimEnd('/')
            val code = _user.value?.code.orEmpty()
            // No personal code yet: share the configured share link instead,
            // falling back to the link base.
            return if (code.isBlank())
                // This base is the local link base above, not the API base.
                config.current.links.share.ifBlank { base }
            else "$base/r/$code"
        }

    /** Single-flight boot: concurrent callers wait for each other. */
    private val bootMutex = Mutex()

    /** Fire-and-forget boot — for app startup. */
    fun bootAsync() { scope.launch { boot() } }

    /** The boot call. Returns true once the server answered. A pending
     *  referral code, if any, rides along. Serialized through [bootMutex]. */
    suspend fun boot(): Boolean = bootMutex.withLock {
        // A referral code captured from a share link before first boot rides
        // along until the server has seen it.
        val ref = prefs.getString("pending_ref", null)
        val payload = buildJsonObject {
            put("device", deviceId)
            put("vc", BuildConfig.VERSION_CODE)
            put("vn", "1.3.4")
            put("sdk", Build.VERSION.SDK_INT)
            // manufacturer + model, capped at 80 characters
            put("model", "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}".take(80))
            put("lang", java.util.Locale.getDefault().language)
            ref?.let { put("ref", it) }
        }
        val resp = post("v1/boot", payload, BootResponse.serializer()) ?: return@withLock false
        // A missing or zero server time keeps the previous offset.
        if (resp.serverTime > 0) {
            clockOffset = resp.serverTime - System.currentTimeMillis()
            prefs.edit().putLong("clock_offset", clockOffset).apply()
        }
        // Clears the code only if it is still the one sent. A newer code stored by
        // setPendingReferral during this boot must survive.
        if (ref != null && prefs.getString("pending_ref", null) == ref) {
            prefs.edit().remove("pending_ref").apply()
        }
        // A reply without a user keeps the current one.
        resp.user?.let(::setUser)
        _announcements.value = resp.announcements
        _houseAds.value = resp.houseAds
        writeCache("house.json", ListSerializer(HouseAd.serializer()), resp.houseAds)
        // freshen custom apps opportunistically (non-blocking)
        scope.launch { refreshApps() }
        true
    }

    private fun setUser(u: BackendUser) {
        _user.value = u
        writeCache("user.json", BackendUser.serializer(), u)
    }

    /** Remember (and best-effort redeem) a referral code captured from a
     *  share link. The stored code is cleared once it has been sent or can
     *  no longer be applied. */
    fun setPendingReferral(code: String) {
        // Normalizes the code. For example, " ab-12 cd " becomes "AB12CD". The result is capped at
        // 12 characters.
        val clean = code.trim().uppercase().filter { it.isLetterOrDigit() }.take(12)
        if (clean.isEmpty()) return
        prefs.edit().putString("pending_ref", clean).apply()
        scope.launch {
            // Wait for any boot in flight so the user state below is current.
            bootMutex.withLock { }
            val current = _user.value
            when {
                current == null -> boot()              // sends the pending code along
                // Re-checks the stored code, because another boot may already have sent and
                // cleared it. A code that did not reach the server stays for the next boot, and a
                // newer code stored meanwhile is left to its own call.
                current.canApplyCode && prefs.getString("pending_ref", null) == clean -> {
                    if (applyReferral(clean) != "network" && prefs.getString("pending_ref", null) == clean) {
                        prefs.edit().remove("pending_ref").apply()
                    }
                }
                prefs.getString("pending_ref", null) == clean -> prefs.edit().remove("pending_ref").apply()
            }
        }
    }

    suspend fun refreshUser() {
        get("v1/me?device=$deviceId", UserResponse.serializer())?.user
            ?.let(::setUser)
    }

    suspend fun applyReferral(code: String): String {
        val payload = buildJsonObject { put("device", deviceId); put("code", code.trim().uppercase()) }
        // "network" means the call failed. Otherwise the server's result string is passed through.
        val resp = post("v1/referral/apply", payload, UserResponse.serializer()) ?: return "network"
        resp.user?.let(::setUser)
        return resp.result
    }

    suspend fun redeemAdFree(): String {
        val payload = buildJsonObject { put("device", deviceId) }
        // Same result convention as applyReferral.
        val resp = post("v1/redeem", payload, UserResponse.serializer()) ?: return "network"
        resp.user?.let(::setUser)
        return resp.result
    }

    // ---- server tasks ----------------------------------------------------

    /** Push messages from the server newer than [since]. */
    suspend fun fetchPushes(since: Long): PushResponse? =
        get("v1/push?since=$since&vc=${BuildConfig.VERSION_CODE}", PushResponse.serializer())

    private val _tasks = MutableStateFlow(readCache("tasks.json", TasksState.serializer()))
    val tasks: StateFlow<TasksState?> = _tasks.asStateFlow()

    /** Bumped by [addTaskProgress] so observers can refresh. */
    private val _taskTick = MutableStateFlow(0)
    val taskTick: StateFlow<Int> = _taskTick.asStateFlow()

    private fun setTasks(t: TasksState) {
        _tasks.value = t
        writeCache("tasks.json", TasksState.serializer(), t)
    }

    /** Refresh the task wall (and any user change that rode along). Boots
     *  first when no user exists yet. */
    suspend fun refreshTasks(): TasksState? {
        // Boots first when no user is known yet.
        if (_user.value == null) boot()
        // On failure, returns the cached state. On success, returns resp.state even when it is
        // null, without clearing the cache.
        val resp = get("v1/tasks?device=$deviceId", TasksResponse.serializer()) ?: return _tasks.value
        resp.user?.let(::setUser)
        resp.state?.let(::setTasks)
        return resp.state
    }

    /** Claim a completed task. Returns (result, coinsGranted). */
    suspend fun claimTask(task: String): Pair<String, Int> {
        val payload = buildJsonObject {
            put("device", deviceId)
            put("task", task)
        }
        val resp = post("v1/tasks/claim", payload, TasksResponse.serializer())
            ?: return "network" to 0
        resp.user?.let(::setUser)
        resp.state?.let(::setTasks)
        // report every successful claim
        if (resp.result == "ok") track("task", "id" to task)
        return resp.result to resp.coins
    }

    // ---- task progress (local, per task day) -----------------------------

    private fun taskDay(): String {
        // The offset is turned into ms and added to server time, then formatted in UTC. For
        // example, an offset of 540 min turns 15:30 UTC into 00:30 of the next day.
        val off = config.current.tasks.tzOffsetMin * 60_000L
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date(serverNow() + off))
    }

    /** Count usage toward a task's gauge for the current task day. */
    fun addTaskProgress(key: String, amount: Int) {
        val day = taskDay()
        // Keys carry the task day, so progress starts at 0 on each new day. Keys from older days
        // are never removed here.
        val k = "tp_${day}_$key"
        prefs.edit().putInt(k, prefs.getInt(k, 0) + amount).apply()
        // Bumped on every call so observers re-read taskProgress.
        _taskTick.value++
    }

    /**
     * Must build the key the same way as addTaskProgress.
     */
    fun taskProgress(key: String): Int = prefs.getInt("tp_${taskDay()}_$key", 0)

    // ---- custom apps + mini games ---------------------------------------

    suspend fun refreshApps(): List<CustomApp> {
        val resp = get("v1/apps", AppsResponse.serializer()) ?: return _apps.value
        _apps.value = resp.apps
        writeCache("apps.json", ListSerializer(CustomApp.serializer()), resp.apps)
        return resp.apps
    }

    suspend fun appDetail(id: Long): CustomApp? =
        get("v1/apps/$id", AppResponse.serializer())?.app ?: _apps.value.firstOrNull { it.id == id }

    // ---- games (cached for 5 minutes unless forced) ----------------------

    suspend fun refreshGames(force: Boolean = false): List<MiniGame>? {
        // 300_000 ms is 5 minutes.
        if (!force && _games.value.isNotEmpty() &&
            System.currentTimeMillis() - gamesFetchedAt < 300_000) return _games.value
        // On failure, returns the cache, or null when there is none.
        val resp = get("v1/games", GamesResponse.serializer()) ?: return _games.value.ifEmpty { null }
        gamesFetchedAt = System.currentTimeMillis()
        _games.value = resp.games
        writeCache("games.json", ListSerializer(MiniGame.serializer()), resp.games)
        return resp.games
    }

    /**
     * Starts at 0, so games restored from the disk cache count as stale and the first call still
     * fetches.
     */
    private var gamesFetchedAt = 0L

    /** Client-local "recently played" list, newest first. */
    private val _recent = MutableStateFlow(
        (prefs.getString("recent_games", "").orEmpty()).split(',').mapNotNull { it.toLongOrNull() },
    )
    val recentGameIds: StateFlow<List<Long>> = _recent.asStateFlow()

    fun markPlayed(id: Long) {
        val cur = _recent.value.filter { it != id }
        // The id moves to the front without duplicates, and the list is capped at 12.
        val next = (listOf(id) + cur).take(12)
        _recent.value = next
        prefs.edit().putString("recent_games", next.joinToString(",")).apply()
    }

    // ---- announcements ---------------------------------------------------

    private val shownThisLaunch = HashSet<Long>()

    /** Next announcement the user should see, honoring its frequency rule. */
    fun nextAnnouncement(): Announcement? {
        val seen = prefs.getStringSet("ann_seen", emptySet()).orEmpty()
        // Whole UTC days since the epoch, from the local clock rather than serverNow.
        val today = System.currentTimeMillis() / 86_400_000L
        // "every_launch" shows once per process. "daily" shows once per UTC day and once per
        // launch. Any other value shows once ever.
        return _announcements.value.firstOrNull { a ->
            when (a.frequency) {
                "every_launch" -> a.id !in shownThisLaunch
                "daily" -> prefs.getLong("ann_day_${a.id}", -1) != today && a.id !in shownThisLaunch
                else -> a.id.toString() !in seen
            }
        }
    }

    fun markAnnouncementShown(a: Announcement) {
        shownThisLaunch.add(a.id)
        // The set returned by getStringSet must not be modified, so a new set is built.
        val seen = prefs.getStringSet("ann_seen", emptySet()).orEmpty() + a.id.toString()
        prefs.edit()
            .putStringSet("ann_seen", seen)
            .putLong("ann_day_${a.id}", System.currentTimeMillis() / 86_400_000L).apply()
        track("ann_view", "id" to a.id)
    }

    // ---- house ads: algorithmic, seeded, remote-tunable ------------------

    /** Fill rate gate + weighted selection. [seed] makes the choice
     *  deterministic; null = per-request roll.
     *  @param fallback true skips the fill-rate roll; a 0% fill rate still
     *  means "never". */
    fun pickHouseAd(type: String, seed: Int? = null, fallback: Boolean = false): HouseAd? {
        val cfg = config.current
        // Ads off, house ads off, or ad-free means no house ad.
        if (!cfg.ads.enabled || !cfg.house.enabled || isAdFree()) return null
        if (_user.value?.banned == true) return null
        val pool = _houseAds.value.filter { it.type == type }
        if (pool.isEmpty()) return null
        val fillPct = when (type) {
            "banner" -> cfg.house.bannerPercent
            "native" -> cfg.house.nativePercent
            else -> cfg.house.interstitialPercent
        }.coerceIn(0, 100)
        // Fallback skips the random roll, but a 0% fill rate still returns null.
        if (fallback) {
            if (fillPct <= 0) return null
        } else {
            // Seeded gate: the same seed always gives the same roll in 0..99. For example, seed 3
            // gives |3*31+17| % 100 = 10, so that seed shows an ad whenever the fill rate is above
            // 10.
            val gate = seed?.let { Math.abs(it * 31 + 17) % 100 } ?: Random.nextInt(100)
            if (gate >= fillPct) return null
        }
        // Weights below 1 count as 1, so every ad in the pool stays reachable and the total is at
        // least the pool size, never zero.
        val total = pool.sumOf { it.weight.coerceAtLeast(1) }
        // Walks the cumulative weights. With weights 3 and 1 (total 4), picks 0..2 select the
        // first ad and pick 3 selects the second.
        var pick = if (seed != null) Math.abs(seed) % total else Random.nextInt(total)
        for (ad in pool) {
            pick -= ad.weight.coerceAtLeast(1)
            if (pick < 0) return ad
        }
        return pool.first()
    }

    // ---- analytics -------------------------------------------------------

    /** Record one event. Cheap and non-blocking: appended to memory; the
     *  flusher posts batches. */
    fun track(type: String, vararg props: Pair<String, Any?>) {
        // Once more than 1000 events are queued, new events are dropped.
        if (queue.size > 1000) return // backpressure guard
        val obj = buildJsonObject {
            put("t", type)
            put("ts", System.currentTimeMillis())
            for ((k, v) in props) when (v) {
                null -> {}
                is Number -> put(k, v)
                is Boolean -> put(k, v)
                else -> put(k, v.toString())
            }
        }
        queue.add(obj)
        // Several flushes may be launched. flushMutex serializes them, and one that finds the
        // queue empty returns at once.
        if (queue.size >= 60) scope.launch { flush() }
    }

    /** Fire-and-forget flush — never blocks the caller. */
    fun flushAsync() { scope.launch { flush() } }

    /**
     * The queue and its file must be declared above the init block: property initializers and init
     * run in source order, and init fills the queue from the file.
     */
    private val queue = ConcurrentLinkedQueue<kotlinx.serialization.json.JsonObject>()
    private val queueFile = File(dir, "events.json")
    init {
        // restore anything that didn't make it last session
        runCatching {
            if (queueFile.exists()) {
                (json.parseToJsonElement(queueFile.readText()) as? JsonArray)
                    ?.forEach { (it as? kotlinx.serialization.json.JsonObject)?.let(queue::add) }
                // Deleted after restoring so the same events are not restored again on the next
                // start.
                queueFile.delete()
            }
        }
        // Periodic flush every 45s; track() flushes early at 60 queued events.
        scope.launch {
            while (true) {
                delay(45_000)
                if (queue.isNotEmpty()) flush()
            }
        }
    }

    private val flushMutex = Mutex()

    suspend fun flush(): Unit = flushMutex.withLock {
        if (queue.isEmpty()) return@withLock
        val batch = ArrayList<kotlinx.serialization.json.JsonObject>(200)
        // At most 200 events per post; the rest stay queued for the next flush.
        while (batch.size < 200) batch.add(queue.poll() ?: break)
        val payload = buildJsonObject {
            put("device", deviceId)
            put("events", kotlinx.serialization.json.JsonArray(batch))
        }
        val ok = post("v1/events", payload, JsonObject.serializer()) != null
        if (!ok) {
            // keep them for the next attempt, persisted so they survive death
            queue.addAll(batch)
            // Only the newest 500 queued events are written. The file is read back in init, and
            // deleted there or once a later flush has gone through.
            runCatching { queueFile.writeText(kotlinx.serialization.json.JsonArray(queue.toList().takeLast(500)).toString()) }
        } else queueFile.delete()
    }

    // ---- transport -------------------------------------------------------

    private suspend fun <T> get(path: String, ser: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(base + path).build()).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                json.decodeFromString(ser, r.body?.string().orEmpty())
            }
        }.onFailure { Log.w(TAG, "GET $path: ${it.message}") }.getOrNull()
    }

    private suspend fun <T> post(path: String, body: kotlinx.serialization.json.JsonElement, ser: KSerializer<T>): T? =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(base + path)
                    .post(body.toString().toRequestBody(jsonType)).build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    json.decodeFromString(ser, r.body?.string().orEmpty())
                }
            }.onFailure { Log.w(TAG, "POST $path: ${it.message}") }.getOrNull()
        }

    private fun <T> readCache(name: String, ser: KSerializer<T>): T? = runCatching {
        val f = File(dir, name)
        if (f.exists()) json.decodeFromString(ser, f.readText()) else null
    }.getOrNull()

    private fun <T> writeCache(name: String, ser: KSerializer<T>, value: T) {
        runCatching { File(dir, name).writeText(json.encodeToString(ser, value)) }
    }

    @SuppressLint("HardwareIds")
    private fun computeDeviceId(): String {
        // A stored id always wins, so a randomly generated id stays stable across launches.
        prefs.getString("device_id", null)?.let { return it }
        val ssaid = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val seed = when {
            // A missing or blank ANDROID_ID, or this one listed value, is replaced by a random
            // UUID.
            ssaid.isNullOrBlank() || ssaid == "9774d56d682e549c" ->
                UUID.randomUUID().toString()
            else -> ssaid
        }
        // Hashing with the package name gives a per-app id of 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("$seed|${context.packageName}".toByteArray())
        val id = digest.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    companion object { private const val TAG = "Backend" }
}
