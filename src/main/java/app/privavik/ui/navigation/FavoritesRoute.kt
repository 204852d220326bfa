/*
 * Argument-free serializable singleton; as a data object it gets value-based equality and a
 * readable toString.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object FavoritesRoute
