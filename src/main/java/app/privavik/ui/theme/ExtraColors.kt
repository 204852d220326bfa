package app.privavik.ui.theme

/** Infos de thème hors schéma Material. */
data class ExtraColors(
  val isDark: Boolean,
)
