/*
 * Argument-free serializable destination; being a data object, it exists as a single instance.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MiniGamesRoute
