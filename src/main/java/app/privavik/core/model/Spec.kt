package app.privavik.core.model

import kotlinx.serialization.Serializable

/**
 * Only key has a default, so a missing label or value fails decoding.
 */
@Serializable
data class Spec(
    val label: String,
    val value: String,
    // Optional raw key, empty when absent.
    val key: String = "",
)
