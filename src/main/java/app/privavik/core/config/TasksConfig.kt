/*
 * Serializable task settings: an on switch and a time-zone offset in minutes.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

@Serializable
data class TasksConfig(
    val enabled: Boolean = true,
    val tzOffsetMin: Int = 300 // +5 hours
)
