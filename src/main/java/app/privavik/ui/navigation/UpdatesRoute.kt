/*
 * Serializable data object with no fields, so every reference to it compares equal.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object UpdatesRoute
