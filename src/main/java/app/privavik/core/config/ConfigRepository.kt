/*
 * Loads a RemoteConfig once at construction, trying the cached server copy, then the bundled
 * asset, then built-in defaults, and publishes it through a StateFlow. refresh downloads a new
 * copy on the IO dispatcher, parses it, writes it to the cache file and then emits it. Failures
 * and timeouts leave the current value in place.
 */
package app.privavik.core.config

import android.content.Context
import android.util.Log
import app.privavik.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads config: last cached remote copy -> bundled asset -> defaults.
 * [refresh] fetches a newer copy from the server.
 */
class ConfigRepository(private val context: Context) {

    /**
     * Lenient parsing, so unknown keys and invalid values do not reject the whole document.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val cacheFile = File(context.filesDir, "remote_config.json")

    /**
     * loadLocal runs during construction, so json and cacheFile must stay declared above this line
     * or they are still null here.
     */
    private val _config = MutableStateFlow(loadLocal())
    val config: StateFlow<RemoteConfig> = _config.asStateFlow()
    val current: RemoteConfig get() = _config.value

    private fun loadLocal(): RemoteConfig {
        if (cacheFile.exists()) {
            val cached = cacheFile.readText()
            // A cache that fails to parse falls through to the asset instead of failing.
            runCatching { return json.decodeFromString(RemoteConfig.serializer(), cached) }
        }
        // A missing or unparsable asset yields a default RemoteConfig.
        return runCatching {
            val text = context.assets.open("default_config.json").bufferedReader().use { it.readText() }
            json.decodeFromString(RemoteConfig.serializer(), text)
        }.getOrElse { RemoteConfig() }
    }

    /** Fetch from backend; caches and applies on success, logs failure. Returns the current config. */
    suspend fun refresh(timeoutMs: Long = 3000) = withContext(Dispatchers.IO) {
        // On timeout this block yields null and the result is ignored.
        withTimeoutOrNull(timeoutMs) {
            runCatching {
                val client = OkHttpClient.Builder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                val request = Request.Builder()
                    .url(BuildConfig.CONFIG_URL + "?v=8")
                    .header("Cache-Control", "no-cache")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    val body = response.body?.string().orEmpty()
                    // The body is parsed before it is written, so text that fails to parse is
                    // never cached.
                    val parsed = json.decodeFromString(RemoteConfig.serializer(), body)
                    cacheFile.writeText(body)
                    _config.value = parsed
                }
            }.onFailure { Log.w("Config", "Remote config failed: ${it.message}") }
        }
        // After any failure this is still the previous config.
        _config.value
    }
}
