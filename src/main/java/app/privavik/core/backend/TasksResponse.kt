/*
 * Decodes a backend tasks reply; defaults let replies missing any key still decode.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class TasksResponse(
    val state: TasksState? = null,
    val user: BackendUser? = null,
    val result: String = "",
    val coins: Int = 0,
)
