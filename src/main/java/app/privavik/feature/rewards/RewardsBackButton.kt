/*
 * Draws an icon button with the auto-mirrored rounded back arrow, which flips in right-to-left
 * layouts, and hands clicks straight to the caller's onBack.
 */
package app.privavik.feature.rewards

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RewardsBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) },
    )
}
