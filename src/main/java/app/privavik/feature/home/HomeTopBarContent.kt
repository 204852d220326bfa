/*
 * Fills the home top bar row with icon buttons: a rewards button that appears only while the
 * current config enables referrals, followed by a settings button that always appears.
 */
package app.privavik.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.privavik.ui.components.container

internal class HomeTopBarContent(private val actions: HomeActions) {
    @Composable
    fun RowScope.Content() {
        // This check runs each time the row is composed.
        if (container().config.current.referral.enabled) {
            IconButton(onClick = actions.onRewards) { Icon(Icons.Filled.CardGiftcard, null) }
        }
        IconButton(onClick = actions.onSettings) { Icon(Icons.Outlined.Tune, null) }
    }
}
