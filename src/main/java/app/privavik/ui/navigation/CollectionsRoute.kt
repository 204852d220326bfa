/*
 * Serializable navigation destination with no arguments; as a data object it has exactly one
 * instance.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object CollectionsRoute
