/*
 * Turns the repository's favorites stream into screen state that stays alive five seconds after
 * the last collector leaves, and passes removals by url back to the repository.
 */
package app.privavik.feature.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.model.AppItem
import app.privavik.data.FavoritesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FavoritesViewModel(private val repo: FavoritesRepository) : ViewModel() {
    /** Saved favorites; null until the first read from the database. */
    val items: StateFlow<List<AppItem>?> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun remove(url: String) {
        // The removal runs in viewModelScope, so a pending removal is cancelled if the view model
        // is cleared.
        viewModelScope.launch { repo.remove(url) }
    }
}
