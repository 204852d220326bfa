package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * The user profile returned by the Privavik backend.
 */
@Serializable
data class BackendUser(
    val code: String = "",
    val coins: Int = 0,
    val referrals: Int = 0,
    val referred: Boolean = false,
    val adFreeUntil: Long = 0L,
    val banned: Boolean = false,
    val canApplyCode: Boolean = false,
    val firstSeen: Long = 0L,
)
