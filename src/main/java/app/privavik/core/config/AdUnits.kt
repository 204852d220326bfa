/*
 * Serializable holder of one ad unit string per ad format, each defaulting to empty.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

@Serializable
data class AdUnits(
    val appOpen:   String = "",
    val banner:    String = "",
    val interstitial: String = "",
    val rewarded:  String = "",
    val native:    String = "",
)
