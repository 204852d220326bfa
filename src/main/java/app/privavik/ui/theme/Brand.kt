package app.privavik.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette de marque PrivaVik. */
object Brand {
  // Identity
  val Orange = Color(0xFFFF6A1A)
  val OrangeLight = Color(0xFFFF8140)
  val OrangeDeep = Color(0xFFC44A0A)
  val Cyan = Color(0xFF22D3EE)

  val Ink = Color(0xFF07080C)
  val Mod = Color(0xFF12B886)
  val Upd = Color(0xFF3D8BFF)

  // App states
  val Paid = Color(0xFFF59F00)
  val Free = Color(0xFF8E8E9F)
  val Danger = Color(0xFFFA5252)

  // Aliases of the old names
  val Violet = Orange
  val VioletLight = OrangeLight
  val Mint = Cyan
}
