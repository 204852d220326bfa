package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * Ответ на push.
 *
 * @property items   элементы ответа.
 * @property last    последнее значение, присланное сервером.
 */
@Serializable
data class PushResponse(
    val items: List<PushItem> = emptyList(),
    val last: Long = 0,
)
