/*
 * Serializable switch and three percentages for banner, interstitial and native ads, each
 * defaulting to 30.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

@Serializable
data class HouseConfig(
    val enabled: Boolean = true,
    val bannerPercent: Int = 30,
    val interstitialPercent: Int = 30,
    val nativePercent: Int = 30
)
