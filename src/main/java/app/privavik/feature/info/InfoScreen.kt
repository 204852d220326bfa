/*
 * Picks a title and a body for an info page from one string key. Three keys map to a fixed
 * resource text, and every other key falls through to the about page. The about page reads the
 * config's links and the backend's invite link from the app container, then hands link opening and
 * sharing to the system.
 */
package app.privavik.feature.info

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.BuildConfig
import app.privavik.R
import app.privavik.di.AppContainer
import app.privavik.ui.components.container
import app.privavik.ui.components.openInBrowser

/**
 * One of the [InfoPage] pages under a top bar with a back arrow. Privacy, DMCA and licences show
 * their text; about (also the page for any other value) adds the feature list and the channel and
 * share buttons.
 */
@Composable
fun InfoScreen(page: String, onBack: () -> Unit) {
    // This block and the body block below must list the same keys so that a page's title and body
    // match. An unknown key gets both the about title and the about body.
    val title = stringResource(
        when (page) {
            InfoPage.PRIVACY -> R.string.settings_privacy
            InfoPage.DMCA -> R.string.settings_dmca
            InfoPage.LICENSES -> R.string.settings_licenses
            else -> R.string.about
        },
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            // In the about branch, the container and context are taken from the composition and
            // passed in, so the button callbacks can use them after composition.
            when (page) {
                InfoPage.PRIVACY -> InfoBody(stringResource(R.string.privacy_body))
                InfoPage.DMCA -> InfoBody(stringResource(R.string.dmca_body))
                InfoPage.LICENSES -> InfoBody(stringResource(R.string.licenses_body))
                else -> AboutPage(container(), LocalContext.current)
            }
        }
    }
}

/**
 * The three text pages and the about text share this one body style.
 */
@Composable
private fun InfoBody(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodyLarge,
)

/** The about page: name, tagline, version, the text and the feature list, then the buttons. */
@Composable
private fun AboutPage(c: AppContainer, context: Context) {
    // links.telegram decides below whether the channel button appears.
    val links = c.config.current.links
    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.about_tagline),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        stringResource(R.string.settings_version, BuildConfig.VERSION_NAME),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(16.dp))
    InfoBody(stringResource(R.string.about_body))
    Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.about_features), style = MaterialTheme.typography.titleMedium)
    // Each resource becomes one bullet line with 6dp above it. A string added to this list shows
    // up as a line in the same position.
    listOf(
        R.string.about_f_mods,
        R.string.about_f_fast,
        R.string.about_f_updates,
        R.string.about_f_games,
        R.string.about_f_rewards,
        R.string.about_f_private,
    ).forEach { Text("• " + stringResource(it), Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium) }
    Spacer(Modifier.height(20.dp))
    // The buttons have 12dp between them. When no channel is set, only the share button remains.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The channel button shows only when the config names a channel.
        if (links.telegram.isNotBlank()) {
            Button(onClick = { openInBrowser(context, links.telegram) }) { TelegramButtonText() }
        }
        // Shares "app name — invite link", like the settings row.
        OutlinedButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    // A plain-text type lets the chooser offer any app that accepts text.
                    type = "text/plain"
                    // The invite link is read when the button is tapped, not when the page is
                    // drawn, so the shared text uses the link current at that moment.
                    putExtra(Intent.EXTRA_TEXT, "${context.getString(R.string.app_name)} — ${c.backend.inviteLink}")
                }
                context.startActivity(Intent.createChooser(send, null))
            },
            content = ShareButtonText,
        )
    }
    Spacer(Modifier.height(20.dp))
    Text(
        stringResource(R.string.about_footer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
