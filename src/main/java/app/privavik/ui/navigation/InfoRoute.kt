/*
 * Serializable destination with one page string that has no default, so every caller must supply
 * it.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class InfoRoute(val page: String)
