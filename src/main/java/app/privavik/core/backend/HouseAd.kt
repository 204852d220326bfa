package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * A first-party ("house") ad from boot: [type] is "banner", "native" or anything else for an
 * interstitial; [weight] drives the weighted pick (values below 1 count as 1). Only id is
 * required when decoding.
 */
@Serializable
data class HouseAd(
    val id: Long,
    val type: String = "",
    val weight: Int = 1,
    val title: String = "",
    val body: String = "",
    val image: String = "",
    val icon: String = "",
    val cta: String = "",
    val url: String = "",
)
