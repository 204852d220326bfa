/*
 * Holds the immutable UI state of one paged catalog list and derives the shown items from the
 * loaded items and the optional filter each time they are read.
 */
package app.privavik.feature.catalog

import app.privavik.core.model.AppItem
import app.privavik.core.model.Badge
import app.privavik.core.model.Category
import app.privavik.core.util.ErrorKind

/**
 * UI state for one paged list. [hasNext] says whether another page can be loaded;
 * [visibleItems] applies the [filter].
 */
data class PagedState(
    val url: String = "",
    val title: String = "",
    val items: List<AppItem> = emptyList(),
    val categories: List<Category> = emptyList(),
    val topItems: List<AppItem> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val initialLoading: Boolean = true,
    val loadingMore: Boolean = false,
    val loadMoreError: Boolean = false,
    val error: ErrorKind? = null,
    val stale: Boolean = false,
    val refreshing: Boolean = false,
    val filter: Filter? = null,
) {
    /**
     * Recomputed on every access from items only, while topItems and categories are never
     * filtered.
     */
    val visibleItems: List<AppItem>
        get() = when (filter) {
            null -> items
            Filter.MOD -> items.filter { Badge.MOD in it.badges }
            Filter.PAID -> items.filter { Badge.PAID in it.badges }
            // An item counts as free if it has FREE or lacks PAID, so an item with no badges
            // passes, and so does one with both FREE and PAID.
            Filter.FREE -> items.filter { Badge.FREE in it.badges || it.badges.none { b -> b == Badge.PAID } }
            Filter.UPDATED -> items.filter { Badge.UPD in it.badges }
        }
}
