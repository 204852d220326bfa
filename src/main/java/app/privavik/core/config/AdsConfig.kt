/*
 * Holds the ad settings as one serializable value whose every field has a default, so decoding
 * input with missing keys still yields a complete object.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * By default kotlinx.serialization omits properties equal to their defaults when encoding, unless
 * the format enables encodeDefaults.
 */
@Serializable
data class AdsConfig(
    val enabled: Boolean = true,
    val network: String = "adsterra",
    val adsterra: AdsterraConfig = AdsterraConfig(),
    val testMode: Boolean = true,
    val appOpen: Boolean = true,
    val banner: Boolean = true,
    val native: Boolean = true,
    val interstitial: Boolean = true,
    val rewarded: Boolean = true,
    val interstitialIntervalSec: Int = 60,
    val detailInterstitialEvery: Int = 4,
    val nativeEvery: Int = 8,
    val appOpenCooldownSec: Int = 120,
    val units: AdUnits = AdUnits(),
)
