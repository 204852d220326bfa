package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * An announcement (title/message/image + action button) with its display
 * [frequency], whether it is [dismissible], and a min/max version range.
 */
@Serializable
data class Announcement(
    val id: Long,
    val title: String,
    val message: String = "",
    val image: String = "",
    val buttonText: String = "",
    val buttonUrl: String = "",
    val frequency: String = "once",
    val dismissible: Boolean = true,
    val minVersion: Int = 0,
    val maxVersion: Int = 0,
)
