/*
 * Builds the invite panel of the rewards screen: a label, the user's code on a tappable surface,
 * the backend's invite link, and a row with copy and share buttons. Both copy targets pass a
 * string to copy and then show copiedMsg through snack, so the caller supplies both the message
 * text and how it is displayed. Sharing builds text from the referral config and the link, records
 * a track event, and then opens a system chooser. The invite link is read from container.backend
 * each time it is used, not held in a local value.
 */
package app.privavik.feature.rewards

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.backend.BackendUser
import app.privavik.core.config.ReferralConfig
import app.privavik.di.AppContainer

/**
 * context serves for copying, for string lookup and for starting the chooser. copiedMsg arrives
 * already resolved because the click lambdas are not composable and cannot call stringResource.
 */
@Composable
internal fun RewardsInviteSection(
    context: Context,
    user: BackendUser,
    snack: (String) -> Unit,
    copiedMsg: String,
    container: AppContainer,
    config: ReferralConfig,
) {

    Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(R.string.your_invite_code),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Tapping the code surface passes user.code to copy, not the link; the copy button below
        // passes the link instead.
        Surface(
            onClick = {
                copy(context, user.code)
                snack(copiedMsg)
            },
            modifier = Modifier.padding(top = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) { RewardsInviteCode(user) }

        Text(
            container.backend.inviteLink,
            Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )

        // Each button takes weight 1f, so the two split the row's width equally after the 10dp
        // gap, and both are fixed at 48dp tall.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(
                onClick = {
                    copy(context, container.backend.inviteLink)
                    snack(copiedMsg)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                content = {
                    Icon(Icons.Rounded.ContentCopy, null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.copy_link))
                },
            )
            Button(
                onClick = {
                    val share = config.shareText.ifBlank {
                        // ifBlank treats an empty or whitespace-only shareText as missing, so a
                        // config value of "  " falls back to share_default_text; the link is then
                        // appended on its own line.
                        context.getString(R.string.share_default_text)
                    } + "\n" + container.backend.inviteLink
                    container.backend.track("share", "what" to "invite")
                    // A failure to launch the chooser is ignored.
                    runCatching {
                        // track has already run by this point, so the share event is recorded even
                        // when starting the chooser throws; createChooser is given a null title.
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, share), null,
                            )
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                content = {
                    Icon(Icons.Rounded.Share, null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.share))
                },
            )
        }
    }
}
