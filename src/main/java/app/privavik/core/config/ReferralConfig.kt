package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * Player-facing referral program config. Every field has a default
 * so missing keys still deserialize.
 */
@Serializable
data class ReferralConfig(
    val enabled: Boolean = true,
    /** Coins credited to the referrer. */
    val rewardCoins: Int = 100,
    /** Coins credited to a new user who applies a code. */
    val newUserCoins: Int = 50,
    /** Coin cost to purchase an ad-free window. */
    val adFreeCost: Int = 300,
    /** Length of an ad-free window in hours. */
    val adFreeHours: Int = 24,
    /** Days during which a code can be applied. */
    val applyWindowDays: Int = 7,
    /** Base URL of the share link. */
    val linkBase: String = "",
    /** Template of the share message. */
    val shareText: String = "",
)
