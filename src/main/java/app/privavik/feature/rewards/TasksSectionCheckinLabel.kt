/*
 * Builds the bold label for a check-in button, choosing its text by whether today's reward was
 * already claimed.
 */
package app.privavik.feature.rewards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.privavik.R
import app.privavik.core.backend.CheckinState

/**
 * Returns button-row content; nextReward fills the claim string's placeholder.
 */
internal fun checkinLabel(ci: CheckinState): @Composable RowScope.() -> Unit = {
    Text(
        if (ci.claimedToday) stringResource(R.string.checkin_done)
        else stringResource(R.string.checkin_claim, ci.nextReward),
        fontWeight = FontWeight.Bold,
    )
}
