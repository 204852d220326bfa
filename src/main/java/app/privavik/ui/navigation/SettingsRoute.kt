/*
 * Argument-free serializable singleton; its equality and toString come from data object semantics.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
