/*
 * Serializable game settings: start or exit interstitials, a sticky banner and its position, and
 * game-ad blocking.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * Defaults fill any fields missing when deserializing.
 */
@Serializable
data class GamesConfig(
    val enabled: Boolean = true,
    val interstitialOnExit: Boolean = true,
    val interstitialOnStart: Boolean = false,
    val stickyBanner: Boolean = true,
    val stickyPosition: String = "bottom",
    val blockGameAds: Boolean = true
)
