/*
 * Renders the privacy settings row with a policy icon and no subtitle. A tap opens the configured
 * privacy link in a browser. When that link is empty or only whitespace, the tap passes the key
 * "privacy" to onInfo instead.
 */
package app.privavik.feature.settings

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.config.Links
import app.privavik.ui.components.openInBrowser
import app.privavik.ui.theme.AppIcons

internal class PrivacyItem(
    private val links: Links,
    private val context: Context,
    private val onInfo: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Item(
            AppIcons.policy,
            stringResource(R.string.settings_privacy),
            null,
            onClick = {
                if (links.privacy.isNotBlank()) {
                    openInBrowser(context, links.privacy)
                } else {
                    onInfo("privacy")
                }
            },
        )
    }
}
