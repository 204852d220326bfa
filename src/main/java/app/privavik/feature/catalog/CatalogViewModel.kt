/*
 * Shows a paged list for one catalog. It reloads from the catalog's root URL whenever the language
 * flow emits a new value, and it switches the list when a sub-category is picked.
 */
package app.privavik.feature.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import app.privavik.data.Catalog
import app.privavik.data.SiteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class CatalogViewModel(
    site: SiteRepository,
    val catalog: Catalog,
    settingsLang: Flow<String>,
) : PagedListViewModel(site) {

    /** Root URL of the whole catalog. */
    var rootUrl: String = ""
        /**
         * Only the language collector assigns it, so it stays empty until the flow first emits.
         */
        private set
    /** Sub-category URL whose list is shown; null = whole catalog. */
    var selectedCategory: MutableState<String?> = mutableStateOf(null)

    init {
        // Because of distinctUntilChanged, the first value triggers the initial load and repeated
        // equal values do nothing.
        viewModelScope.launch {
            // Reload when language changes.
            settingsLang.distinctUntilChanged().collect {
                // catalogUrl is asked again on each emission, so rootUrl follows the current
                // language.
                rootUrl = site.catalogUrl(catalog)
                selectedCategory.value = null
                load(rootUrl)
            }
        }
    }

    fun selectCategory(url: String?) {
        selectedCategory.value = url
        // A null URL falls back to rootUrl, and keepCategories is set to true, unlike the reload
        // on a language change.
        load(url ?: rootUrl, keepCategories = true)
    }
}
