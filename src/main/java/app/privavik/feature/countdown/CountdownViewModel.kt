/*
 * Runs a pre-download countdown and a CDN info fetch side by side from construction, and exposes
 * both through one state flow. fetch() can be called again to retry after an error. start() goes
 * ahead only once info has arrived and no start is running. It then enqueues the download, records
 * tracking and task progress, and publishes the new id or a message.
 */
package app.privavik.feature.countdown

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.backend.CustomApp
import app.privavik.core.download.FatalDownloadException
import app.privavik.core.util.toErrorKind
import app.privavik.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Countdown before a download plus the CDN info fetch. Skips the countdown for ad-free users. */
class CountdownViewModel(
    private val c: AppContainer,
    private val postUrl: String,
    private val cdnUrl: String,
    private val title: String,
    private val icon: String,
    private val version: String,
) : ViewModel() {
    /**
     * Ad-free users get 0, so the timer loop exits at once; configured values are clamped to
     * 0..60, so 90 becomes 60.
     */
    private val seconds =
        if (c.backend.isAdFree()) 0 else c.config.current.countdownSeconds.coerceIn(0, 60)

    private val _state = MutableStateFlow(CountdownState(seconds, seconds))
    val state: StateFlow<CountdownState> = _state.asStateFlow()
    private var timer: Job? = null

    init {
        fetch()
        // The loop re-reads remaining on each tick, so skip() setting it to 0 also ends the loop.
        timer = viewModelScope.launch {
            while (_state.value.remaining > 0) {
                delay(1000)
                _state.update { it.copy(remaining = it.remaining - 1) }
            }
        }
    }

    fun fetch() {
        // Clears any earlier error before retrying; info already received is kept.
        _state.update { it.copy(error = null) }
        viewModelScope.launch {
            runCatching { c.site.cdn(cdnUrl) }
                .onSuccess { info -> _state.update { it.copy(info = info) } }
                .onFailure { e -> _state.update { it.copy(error = e.toErrorKind()) } }
        }
    }

    /**
     * Cancels the timer before zeroing, so no further tick runs afterwards.
     */
    fun skip() { timer?.cancel(); _state.update { it.copy(remaining = 0) } }

    /** Enqueues the download; the new id ends up in the state's [CountdownState.startedId]. */
    fun start(spaceMsg: (String) -> String, wifiMsg: String) {
        val info = _state.value.info ?: return
        // The starting flag stops repeated taps from enqueuing twice while one call is in flight.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true, message = null) }
        viewModelScope.launch {
            try {
                // A blank icon or version falls back to the value from the fetched info.
                val id = c.downloads.enqueue(
                    postUrl,
                    cdnUrl,
                    title,
                    icon.ifBlank { info.icon },
                    version.ifBlank { info.version },
                    info,
                )
                val customId = CustomApp.idFrom(postUrl)
                if (customId != null) c.backend.track("custom_dl", "id" to customId)
                else c.backend.track("download", "title" to title)
                c.backend.addTaskProgress("downloads", 1)
                // The download is still enqueued; this only picks whether the Wi-Fi message is
                // shown.
                val wifiSkipped = c.settings.current().wifiOnly &&
                    !c.network.state.value.wifi
                _state.update {
                    it.copy(starting = false, startedId = id, message = if (wifiSkipped) wifiMsg else null)
                }
            } catch (e: FatalDownloadException) {
                var msg = e.message ?: ""
                // For "space:120 MB", spaceMsg receives "120 MB" and returns the text to show.
                if (msg.startsWith("space:")) msg = spaceMsg(msg.removePrefix("space:"))
                _state.update { it.copy(starting = false, message = msg) }
            } catch (e: Exception) {
                val msg = e.message ?: e.javaClass.simpleName
                _state.update { it.copy(starting = false, message = msg) }
            }
        }
    }
}
