package app.privavik.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

/**
 * Internal, so visible within this module; label must be a string resource.
 */
internal data class Tab(
    val route: Any,
    val cls: KClass<*>,
    @StringRes val label: Int,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
