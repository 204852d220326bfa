package app.privavik.feature.updates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.data.TrackedApp
import app.privavik.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Tracked apps, the time of the last update check, and a manual check. */
class UpdatesViewModel(private val c: AppContainer) : ViewModel() {
    /** Null until the tracked list has loaded once. */
    val apps: StateFlow<List<TrackedApp>?> = c.updates.observe()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val lastCheck: StateFlow<Long> = c.settings.settings.map { it.lastUpdateCheck }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)

    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /** Runs checkAll, which also stores the check time; a second tap while one runs is ignored. */
    fun check() {
        if (_checking.value) return
        _checking.value = true
        viewModelScope.launch {
            try {
                runCatching { c.updates.checkAll() }
            } finally {
                _checking.value = false
            }
        }
    }
}
