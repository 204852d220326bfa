package app.privavik.feature.games

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.backend.Backend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads the mini-games list; the games themselves are read from [Backend.games]. */
class MiniGamesViewModel(private val backend: Backend) : ViewModel() {
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** True when the last refresh got nothing (no answer and no cache). */
    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error.asStateFlow()

    init { refresh() }

    /** [force] skips the backend's 5-minute cache. */
    fun refresh(force: Boolean = false) {
        if (_loading.value) return
        _loading.value = true
        viewModelScope.launch {
            try {
                _error.value = backend.refreshGames(force) == null
            } finally {
                _loading.value = false
            }
        }
    }
}
