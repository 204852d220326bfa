package app.privavik.core.config

import kotlinx.serialization.Serializable

/** Maintenance notice: whether it is on, its title, message and end time. */
@Serializable
data class Maintenance(
    val enabled: Boolean = false,
    val title: String = "",
    val message: String = "",
    val until: String = "",
)
