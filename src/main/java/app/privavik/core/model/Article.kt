/*
 * Serializable article record; date and views stay strings, and the body is kept as HTML text.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Article(
    val url: String,
    val title: String,
    val cover: String,
    val date: String,
    val views: String,
    val bodyHtml: String,
    val images: List<String>,
)
