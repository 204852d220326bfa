/*
 * Exposes the home page's load state, filled by collecting the repository's home flow. A fresh
 * load starts on the first language value and on each change after it, and each load cancels the
 * one before.
 */
package app.privavik.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.model.HomePage
import app.privavik.core.util.Loadable
import app.privavik.data.SiteRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class HomeViewModel(
    private val site: SiteRepository,
    lang: Flow<String>,
) : ViewModel() {
    /**
     * Starts as Loading until the first emission arrives.
     */
    private val _state = MutableStateFlow<Loadable<HomePage>>(Loadable.Loading)
    val state: StateFlow<Loadable<HomePage>> = _state.asStateFlow()
    private var job: Job? = null

    init {
        // Reload the home page whenever the language changes.
        viewModelScope.launch { lang.distinctUntilChanged().collect { load() } }
    }

    fun load() {
        // Cancelling the old collection keeps results loaded for a previous language from
        // overwriting newer ones.
        job?.cancel()
        job = viewModelScope.launch { site.home().collect { _state.value = it } }
    }
}
