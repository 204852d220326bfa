package app.privavik.core.model

import kotlinx.serialization.Serializable

/** A light summary for the news list. */
@Serializable
data class NewsItem(
    val url: String,
    val title: String,
    val cover: String,
    val date: String,
    val views: String = "",
)
