/*
 * Serializable singleton destination that takes no arguments, so one instance covers every use.
 */
package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DownloadsRoute
