package app.privavik.feature.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.util.Loadable
import app.privavik.data.SiteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Base for the catalog-style screens: loads a source-native list URL, fetches further pages on
 * demand while the site reports more, and exposes the accumulated items. Deduplicates by detail
 * URL across pages.
 */
open class PagedListViewModel(protected val site: SiteRepository) : ViewModel() {

    private var loadJob: Job? = null
    private var moreJob: Job? = null

    private val _state = MutableStateFlow(PagedState())
    val state: StateFlow<PagedState> = _state.asStateFlow()

    fun load(url: String, keepCategories: Boolean = false) {
        // Both jobs are cancelled so that results for the previous URL can neither overwrite nor
        // append to the new list.
        loadJob?.cancel()
        moreJob?.cancel()
        // Reset the list state, but preserve the title, any categories the caller seeded before
        // loading (when asked to), and the client-side [Filter], so a categorized list remembers
        // the selected chip instead of snapping back to "All" on every rebuild.
        val carriedCategories = if (keepCategories) _state.value.categories else emptyList()
        val carriedFilter = _state.value.filter
        val carriedTitle = _state.value.title
        _state.value = PagedState(
            url = url,
            title = carriedTitle,
            categories = carriedCategories,
            filter = carriedFilter,
        )
        loadJob = viewModelScope.launch {
            site.list(url, 1).collect { loadable ->
                _state.update { cur ->
                    when (loadable) {
                        Loadable.Loading -> cur.copy(initialLoading = true, error = null)
                        is Loadable.Success -> cur.copy(
                            initialLoading = false, stale = loadable.stale, refreshing = loadable.refreshing,
                            error = null,
                            title = loadable.data.title.ifBlank { cur.title },
                            items = loadable.data.items,
                            topItems = loadable.data.topItems,
                            // Keep the current categories until the list itself reports some.
                            categories = loadable.data.categories.ifEmpty { cur.categories },
                            page = 1, hasNext = loadable.data.hasNext,
                        )
                        is Loadable.Error -> {
                            // A failure that still has cached data shows that data marked stale
                            // rather than an error.
                            val c = loadable.cached
                            if (c != null) {
                                cur.copy(
                                    items = c.items, topItems = c.topItems, hasNext = c.hasNext,
                                    categories = c.categories.ifEmpty { cur.categories },
                                    page = 1, initialLoading = false, stale = true, refreshing = false,
                                )
                            } else {
                                // Without this, a backend with nothing cached would just spin forever.
                                cur.copy(initialLoading = false, refreshing = false, error = loadable.kind)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Categories are kept so a refresh does not blank the chips while reloading.
     */
    fun refresh() = load(_state.value.url, keepCategories = true)

    /** Pin a screen title over the one the list reports. */
    fun setTitle(t: String) { _state.update { it.copy(title = t) } }

    /** Apply a client-side filter chip (or clear it by passing the already-active one — toggle). */
    fun setFilter(f: Filter?) {
        _state.update { it.copy(filter = if (it.filter == f) null else f) }
    }

    /** Fetch the next page for infinite scroll while [PagedState.hasNext] holds. */
    fun loadMore() {
        val s = _state.value
        // These guards stop overlapping page fetches and block paging until the first page has
        // settled.
        if (!s.hasNext || s.loadingMore || s.initialLoading || s.url.isBlank()) return
        _state.update { it.copy(loadingMore = true, loadMoreError = false) }
        moreJob = viewModelScope.launch {
            try {
                // Uses the snapshot taken before launch. If load() switches the URL, it cancels
                // this job.
                val page = site.listOnce(s.url, s.page + 1)
                _state.update { cur ->
                    val seen = HashSet<String>()
                    // Keeps the first item seen for each URL, so items already shown win over
                    // repeats from the new page, and duplicates inside the new page are dropped
                    // too.
                    val merged = (cur.items + page.items).filter { seen.add(it.url) }
                    cur.copy(
                        items = merged,
                        page = page.page,
                        hasNext = page.hasNext && merged.size > cur.items.size,
                        loadingMore = false,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that a load() cancelling this job does not show up as a loadMoreError.
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(loadingMore = false, loadMoreError = true) }
            }
        }
    }
}
