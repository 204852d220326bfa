package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * Прогресс по одной задаче.
 *
 * @property id        id задачи.
 * @property enabled   false — задача выключена.
 * @property coins     монет за выполнение.
 * @property limit     квота задачи.
 * @property done      сколько уже сделано.
 * @property minutes   число минут, если требуется.
 * @property count     число, если требуется.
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
    /** Достигнута ли квота. */
    val completed: Boolean get() = done >= limit
}
