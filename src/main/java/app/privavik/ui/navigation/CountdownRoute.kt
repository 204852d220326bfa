/*
 * Serializable navigation destination carrying seven string arguments, all required because none
 * has a default value.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CountdownRoute(
    val postUrl: String,
    val cdnUrl: String,
    val title: String,
    val icon: String,
    val version: String,
    val size: String,
    val fileTitle: String,
)
