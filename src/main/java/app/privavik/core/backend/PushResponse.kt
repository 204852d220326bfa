package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * The answer to a push poll.
 *
 * @property items   the pushes in the answer.
 * @property last    the last value the server sent.
 */
@Serializable
data class PushResponse(
    val items: List<PushItem> = emptyList(),
    val last: Long = 0,
)
