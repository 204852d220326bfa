/*
 * Holds ad placement settings for kotlinx.serialization; any field missing from the input takes
 * its default.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding an empty JSON object still gives a complete config.
 */
@Serializable
data class AdsterraConfig(
    val banner: String = "",
    val bannerWide: String = "",
    val rect: String = "",
    val native: String = "",
    val smartlink: String = "",
    val siteUrl: String = "https://ad-landing.example/",
    val interstitialType: String = "smartlink",
    val interstitialCloseSec: Int = 5,
    val rewardedSec: Int = 10,
)
