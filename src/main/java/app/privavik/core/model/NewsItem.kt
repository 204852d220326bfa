package app.privavik.core.model

import kotlinx.serialization.Serializable

/** Haber listesi için hafif özet. */
@Serializable
data class NewsItem(
    val url: String,
    val title: String,
    val cover: String,
    val date: String,
    val views: String = "",
)
