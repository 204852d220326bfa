/*
 * Renders the Telegram settings row, which opens the configured Telegram link with openInBrowser
 * on every tap. Unlike the privacy and DMCA rows, it does no blank check, so an empty link is
 * passed on as is.
 */
package app.privavik.feature.settings

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.config.Links
import app.privavik.ui.components.openInBrowser
import app.privavik.ui.theme.AppIcons

internal class TelegramItem(private val context: Context, private val links: Links) {
    @Composable
    operator fun invoke() {
        Item(
            AppIcons.telegram,
            stringResource(R.string.settings_telegram),
            null,
            onClick = {
                openInBrowser(context, links.telegram)
            },
        )
    }
}
