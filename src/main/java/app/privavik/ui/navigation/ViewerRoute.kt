package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Type-safe route of the image viewer. [images] holds the images to show; [index] the image
 * shown at launch.
 */
@Serializable
data class ViewerRoute(
  val images: String,
  val index: Int = 0,
)
