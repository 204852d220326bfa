/*
 * Serializable push record; only id is required, and the other fields default to empty strings.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class PushItem(
    val id: Long,
    val title: String = "",
    val message: String = "",
    val image: String = "",
    val url: String = "",
)
