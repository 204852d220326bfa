package app.privavik.core.backend

import kotlinx.serialization.Serializable

/** Daily check-in status. */
@Serializable
data class CheckinState(
    val enabled: Boolean = true,
    val rewards: List<Int> = emptyList(),
    val streak: Int = 0,
    val claimedToday: Boolean = false,
    val index: Int = 0,
    val nextReward: Int = 0,
)
