/*
 * Serializable navigation destination whose only argument is a required Long id.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CustomAppRoute(
    val id: Long,
)
