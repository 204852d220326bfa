/*
 * Serializable navigation destination carrying a URL and a title that callers may omit.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ListRoute(
    val url: String,
    val title: String = "",
)
