/*
 * Serializable mini game record; only id, title and url lack defaults, so the other fields may be
 * absent.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class MiniGame(
    val id: Long,
    val title: String,
    val category: String = "",
    val thumb: String = "",
    val url: String,
    val orientation: String = "any",
    val featured: Boolean = false,
    val description: String = "",
)
