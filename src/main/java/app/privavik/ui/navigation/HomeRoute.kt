/*
 * Serializable destination with no arguments, declared as a single shared data object instance.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
