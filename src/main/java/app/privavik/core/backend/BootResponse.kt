/*
 * Describes the backend's boot reply in a form kotlinx.serialization can decode.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a reply with any key missing takes that default and does not
 * fail to decode.
 */
@Serializable
data class BootResponse(
    val user: BackendUser? = null,
    val isNew: Boolean = false,
    val serverTime: Long = 0L,
    val announcements: List<Announcement> = emptyList(),
    val houseAds: List<HouseAd> = emptyList(),
)
