/*
 * Exposes the collections list as a Loadable state flow that starts as Loading and mirrors each
 * value the repository's collections flow emits; init runs the first load.
 */
package app.privavik.feature.collections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.model.CollectionItem
import app.privavik.core.util.Loadable
import app.privavik.data.SiteRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CollectionsViewModel(private val site: SiteRepository) : ViewModel() {
    private val _state = MutableStateFlow<Loadable<List<CollectionItem>>>(Loadable.Loading)
    val state: StateFlow<Loadable<List<CollectionItem>>> = _state.asStateFlow()
    private var job: Job? = null
    init { load() }
    fun load() {
        // Cancelling the previous job leaves one collector writing state. State is not reset to
        // Loading here, so the last value stays until the new flow emits.
        job?.cancel()
        job = viewModelScope.launch { site.collections().collect { _state.value = it } }
    }
}
