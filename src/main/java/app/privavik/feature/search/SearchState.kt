/*
 * Holds the search screen's query, paged results, loading flags, optional error and searched text
 * as one immutable value with empty defaults.
 */
package app.privavik.feature.search

import app.privavik.core.model.AppItem
import app.privavik.core.util.ErrorKind

data class SearchState(
    val query: String = "",
    val results: List<AppItem> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: ErrorKind? = null,
    val searched: String = "",
)
