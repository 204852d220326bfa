package app.privavik.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Route type-safe du lecteur d'images. [images] porte les images à afficher ; [index] l'image
 * courante au moment du lancement.
 */
@Serializable
data class ViewerRoute(
  val images: String,
  val index: Int = 0,
)
