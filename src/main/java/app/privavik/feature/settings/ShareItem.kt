/*
 * Draws a share row that, on each tap, builds a send intent and opens the system chooser. The
 * intent carries plain text made of the app name and the backend's invite link. Both are read at
 * tap time, so the current link is shared.
 */
package app.privavik.feature.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.di.AppContainer

class ShareItem(
    private val context: Context,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Item(
                Icons.Filled.Share,
                stringResource(R.string.settings_share_app),
                onClick = {
                    val send =
                        Intent(Intent.ACTION_SEND).apply {
                            // The plain-text type lets the chooser list apps that accept text.
                            type = "text/plain"
                            // The app name and invite link are joined with an em dash.
                            // createChooser then receives a null title, so the system's default
                            // heading is used.
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "${context.getString(R.string.app_name)} — ${container.backend.inviteLink}",
                            )
                        }
                    context.startActivity(Intent.createChooser(send, null))
                },
            )
        }
    }
}
