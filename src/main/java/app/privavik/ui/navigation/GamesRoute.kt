/*
 * Serializable singleton destination that carries no parameters; only its type identifies it.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object GamesRoute
