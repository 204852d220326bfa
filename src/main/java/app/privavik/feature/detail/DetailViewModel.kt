/*
 * Holds the state for one detail page keyed by url. A Loadable detail flow is filled by collecting
 * the site source, and the favorite, download and tracked flows are shared from the container
 * while observed. Loading starts in init and restarts on each load() call.
 */
package app.privavik.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.model.AppDetail
import app.privavik.core.model.AppItem
import app.privavik.core.util.Loadable
import app.privavik.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DetailViewModel(private val c: AppContainer, val url: String) : ViewModel() {
    private val _detail = MutableStateFlow<Loadable<AppDetail>>(Loadable.Loading)
    val detail: StateFlow<Loadable<AppDetail>> = _detail.asStateFlow()

    /**
     * Each shared flow keeps its upstream alive 5 seconds after the last collector leaves, and
     * shows false or null until the first emission.
     */
    val isFavorite =
        c.favorites.isFavorite(url).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val download =
        c.downloads.observeForPost(url).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val tracked =
        c.updates.observeForPost(url).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private var job: Job? = null

    var interstitialHandled = false

    init {
        load()
    }

    fun load() {
        // Cancelling the previous collection first stops an older request from overwriting _detail
        // after a reload.
        job?.cancel()
        job = viewModelScope.launch { c.site.detail(url).collect { _detail.value = it } }
    }

    suspend fun nextOpenCount(): Int = c.settings.incrementDetailOpens()

    fun toggleFavorite() {
        // Does nothing until detail holds data; isFavorite.value is false before its flow emits.
        val d = _detail.value.dataOrNull ?: return
        viewModelScope.launch {
            c.favorites.toggle(AppItem(d.url, d.name, d.icon, d.version, d.category, d.badges), isFavorite.value)
        }
    }

    fun pause(id: Long) = viewModelScope.launch { c.downloads.pause(id) }
    fun resume(id: Long) = viewModelScope.launch { c.downloads.resume(id) }
}
