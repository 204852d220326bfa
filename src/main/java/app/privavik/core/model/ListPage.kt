package app.privavik.core.model

import kotlinx.serialization.Serializable

/**
 * A list or category page: its items, its list of categories and its paging.
 * [totalPages] and [topItems] default to 0 and an empty list.
 */
@Serializable
data class ListPage(
    val title: String,
    val items: List<AppItem>,
    val categories: List<Category>,
    val page: Int,
    val hasNext: Boolean,
    val totalPages: Int = 0,
    val topItems: List<AppItem> = emptyList(),
)
