/*
 * Fetches page 1 of a catalog's root URL and publishes its categories as a CategoriesState. This
 * happens on creation and again on each load call. Success replaces the state with the items, and
 * failure replaces it with an error kind.
 */
package app.privavik.feature.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.util.toErrorKind
import app.privavik.data.Catalog
import app.privavik.data.SiteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads the sub-categories listed on a catalog's root page. */
class CategoriesViewModel(
    private val site: SiteRepository,
    private val catalog: Catalog,
) : ViewModel() {
    private val _state = MutableStateFlow(CategoriesState())
    val state: StateFlow<CategoriesState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Each reload first resets to loading, dropping earlier items and errors.
        _state.value = CategoriesState(loading = true)
        viewModelScope.launch {
            // runCatching turns an exception from either catalogUrl or listOnce into an error
            // state instead of letting it escape the coroutine.
            runCatching {
                val root = site.catalogUrl(catalog)
                // Only the categories of the first page are kept; its other contents are ignored.
                site.listOnce(root, 1).categories
            }.onSuccess { _state.value = CategoriesState(loading = false, items = it) }
                .onFailure { _state.value = CategoriesState(loading = false, error = it.toErrorKind()) }
        }
    }
}
