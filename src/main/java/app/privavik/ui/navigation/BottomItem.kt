package app.privavik.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One item of the bottom bars; badge is the count shown on it, 0 for none.
 */
data class BottomItem(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val selected: Boolean,
    val badge: Int,
    val onClick: () -> Unit,
)
