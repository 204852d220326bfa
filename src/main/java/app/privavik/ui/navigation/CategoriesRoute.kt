package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

/**
 * games picks the starting tab of the categories screen: games when true, apps when false.
 */
@Serializable
data class CategoriesRoute(val games: Boolean)
