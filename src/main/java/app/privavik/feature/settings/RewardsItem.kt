/*
 * Shows an invite-and-earn row that opens rewards when clicked. The backend user is collected as
 * state, so the coin-count subtitle recomposes whenever the user changes.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons

@Composable
internal fun LazyItemScope.RewardsItem(container: AppContainer, onRewards: () -> Unit) {
    val user by container.backend.user.collectAsState()
    Item(
        icon = AppIcons.gift,
        title = stringResource(R.string.invite_earn),
        subtitle = user?.let { stringResource(R.string.coins_count, it.coins) },
        onClick = { onRewards() },
    )
}
