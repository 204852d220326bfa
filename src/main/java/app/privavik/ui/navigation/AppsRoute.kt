package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

/**
 * As a data object, its toString prints just the name, AppsRoute.
 */
@Serializable
data object AppsRoute
