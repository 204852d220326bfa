/*
 * Serializable page of news items, with its page number and whether another page follows.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NewsPage(
    val items: List<NewsItem>,
    val page: Int,
    val hasNext: Boolean,
)
