/*
 * Serializable destination holding a required url; title and icon default to empty strings when
 * omitted.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DetailRoute(val url: String, val title: String = "", val icon: String = "")
