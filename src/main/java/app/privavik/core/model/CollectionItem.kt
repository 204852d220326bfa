/*
 * Serializable collection entry; a missing count is decoded as zero.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectionItem(
    val url: String,
    val title: String,
    val background: String,
    val icons: List<String>,
    val count: Int = 0,
)
