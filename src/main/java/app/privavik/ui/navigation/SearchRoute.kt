/*
 * Serializable destination holding one query string, which callers may leave out entirely.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SearchRoute(val query: String = "")
