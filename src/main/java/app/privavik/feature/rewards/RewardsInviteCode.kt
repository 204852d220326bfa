/*
 * Shows a user's invite code as large, bold monospace text with wide letter spacing, coloured to
 * sit on a primary-container surface.
 */
package app.privavik.feature.rewards

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.privavik.core.backend.BackendUser

@Composable
internal fun RewardsInviteCode(user: BackendUser) {
    // The caller wraps this in a primaryContainer Surface, so onPrimaryContainer keeps the code
    // readable, and the padding sets the size of the tappable pill around the text.
    Text(
        user.code,
        Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 6.sp,
    )
}
