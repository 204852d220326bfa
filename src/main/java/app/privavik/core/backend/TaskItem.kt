package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * Progress on one task.
 *
 * @property id        the task's id.
 * @property enabled   false when the task is switched off.
 * @property coins     coins for completing it.
 * @property limit     the task's quota.
 * @property done      how many are already done.
 * @property minutes   the number of minutes, where the task needs one.
 * @property count     the count, where the task needs one.
 */
@Serializable
data class TaskItem(
    val id: String,
    val enabled: Boolean = true,
    val coins: Int = 0,
    val limit: Int = 1,
    val done: Int = 0,
    val minutes: Int = 0,
    val count: Int = 0,
) {
    /** Whether the quota is reached. */
    val completed: Boolean get() = done >= limit
}
