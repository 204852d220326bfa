package app.privavik.ui.theme

/** Theme values outside the Material scheme. */
data class ExtraColors(
  val isDark: Boolean,
)
