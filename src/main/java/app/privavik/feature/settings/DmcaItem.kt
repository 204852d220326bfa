/*
 * Renders the DMCA settings row with a shield icon and no subtitle. A tap opens the configured
 * DMCA link in a browser. If that link is empty or only whitespace, the tap instead passes the key
 * "dmca" to the onInfo callback.
 */
package app.privavik.feature.settings

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.config.Links
import app.privavik.ui.components.openInBrowser
import app.privavik.ui.theme.AppIcons

internal class DmcaItem(
    private val links: Links,
    private val context: Context,
    private val onInfo: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Item(
            AppIcons.shield,
            stringResource(R.string.settings_dmca),
            null,
            onClick = {
                if (links.dmca.isNotBlank()) {
                    openInBrowser(context, links.dmca)
                } else {
                    onInfo("dmca")
                }
            },
        )
    }
}
