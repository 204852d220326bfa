package app.privavik.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

/**
 * Private, so visible only within Tab.kt; label must be a string resource.
 */
private data class Tab(
    val route: Any,
    val cls: KClass<*>,
    @StringRes val label: Int,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
