package app.privavik.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.util.toErrorKind
import app.privavik.data.SearchHistoryRepository
import app.privavik.data.SiteRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Search: live search as the user types, debounced (2 characters or more); the history is kept
// by SearchHistoryRepository, with remove and clear; paged.
class SearchViewModel(
    private val site: SiteRepository,
    private val history: SearchHistoryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    /** The saved search history. */
    val recent: StateFlow<List<String>> = history.observe()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private var job: Job? = null

    fun onQuery(q: String) {
        _state.update { it.copy(query = q) }
        job?.cancel()
        val trimmed = q.trim()
        if (trimmed.length < 2) {
            // Under 2 characters the running search is cancelled, so it cannot finish and bring
            // back the results or loading state just cleared.
            _state.update { it.copy(results = emptyList(), loading = false, error = null, searched = "") }
            return
        }
        // Debounce: the search starts only after typing pauses for 450 ms (live search's core).
        job = viewModelScope.launch {
            delay(450)
            search(q, save = false)
        }
    }

    fun submit(q: String = _state.value.query) {
        // Drops any pending debounced search so a submit runs only once.
        job?.cancel()
        _state.update { it.copy(query = q) }
        job = viewModelScope.launch { search(q, save = true) }
    }

    private suspend fun search(q: String, save: Boolean) {
        if (q.isBlank()) return
        if (save) history.add(q) // saves the recent query
        _state.update { it.copy(loading = true, error = null) }
        try {
            val res = site.search(q, 1)
            _state.update {
                it.copy(results = res.items, page = 1, hasNext = res.hasNext, loading = false, searched = q)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            _state.update { it.copy(loading = false, error = e.toErrorKind(), searched = q) }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Only one page load at a time, and none while the first page is loading.
        if (!s.hasNext || s.loadingMore || s.loading) return
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            // Pages continue the last completed search (searched), not the text currently typed.
            runCatching { site.search(s.searched, s.page + 1) }.fold(
                onSuccess = { res ->
                    _state.update {
                        // A page of a search that another query has since replaced or cleared is dropped.
                        if (it.searched != s.searched) return@update it.copy(loadingMore = false)
                        val merged = (it.results + res.items).distinctBy { r -> r.url }
                        // hasNext turns false when a page adds no new URLs, so a server repeating
                        // a page cannot cause endless paging: 20 results plus 20 duplicates stays
                        // 20, which stops.
                        it.copy(results = merged, page = res.page, hasNext = res.hasNext && merged.size > it.results.size, loadingMore = false)
                    }
                },
                onFailure = { _state.update { it.copy(loadingMore = false, hasNext = if (it.searched == s.searched) false else it.hasNext) } },
            )
        }
    }

    /** Removes one search history entry. */
    fun removeRecent(q: String) = viewModelScope.launch { history.remove(q) }
    /** Clears the whole search history. */
    fun clearRecent() = viewModelScope.launch { history.clear() }
}
