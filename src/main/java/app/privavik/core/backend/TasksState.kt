/*
 * Holds one day's check-in and tasks; absent keys decode as enabled with no tasks.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class TasksState(
    val day: String = "",
    val enabled: Boolean = true,
    val checkin: CheckinState = CheckinState(),
    val tasks: List<TaskItem> = emptyList(),
)
