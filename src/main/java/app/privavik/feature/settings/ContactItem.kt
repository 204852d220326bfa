/*
 * Renders the contact settings row, and a tap trims the configured contact value and turns it into
 * a URI. Values that contain a scheme or start with mailto: or tg: pass through unchanged. Values
 * containing @ become mailto links with an encoded subject, and the rest get an https prefix.
 * Mailto links open through a send-to chooser; everything else goes to openInBrowser.
 */
package app.privavik.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.config.Links
import app.privavik.ui.components.openInBrowser

internal class ContactItem(private val links: Links, private val context: Context) {
    @Composable
    operator fun invoke() {
        val openContactLink: () -> Unit =
            {
                val url = links.contact.trim()
                // Bare e-mail addresses become mailto links, other schemeless values are treated as https
                val openUrl =
                    when {
                        // A blank value maps to an empty string, which goes to openInBrowser
                        // because it lacks the mailto prefix.
                        url.isBlank() -> ""
                        "://" in url || url.startsWith("mailto:") || url.startsWith("tg:") -> url
                        url.contains("@") -> {
                            "mailto:$url?subject=${Uri.encode("PrivaVik 1.3.4")}"
                        }

                        else -> "https://$url"
                    }
                if (openUrl.startsWith("mailto:")) {
                    // Any exception from starting the chooser is caught and dropped, so a failed
                    // launch shows nothing.
                    runCatching {
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SENDTO, Uri.parse(openUrl)),
                                null,
                            ),
                        )
                    }
                } else {
                    openInBrowser(context, openUrl)
                }
            }
        Item(
            Icons.Filled.Email,
            stringResource(R.string.settings_contact),
            null,
            onClick = openContactLink,
        )
    }
}
