/*
 * Serializable record of a listed app; fields after icon default to empty when absent.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppItem(
    val url: String,
    val title: String,
    val icon: String,
    val version: String = "",
    val category: String = "",
    val badges: List<Badge> = emptyList(),
    val description: String = "",
) {
    /**
     * Recomputed from url on every read; with no backing field, serialization leaves it out.
     */
    val id: String get() = idFromUrl(url)
}
