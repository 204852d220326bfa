/*
 * Serializable singleton destination with no fields, usable directly as a route value.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RewardsRoute
