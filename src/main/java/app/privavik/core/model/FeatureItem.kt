/*
 * Serializable feature entry holding url, title, icon, background and subtitle as strings.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeatureItem(
    val url: String,
    val title: String,
    val icon: String,
    val background: String,
    val subtitle: String
)
