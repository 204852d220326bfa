/*
 * Supplies the top bar's favorite and share buttons once app details exist; favorite uses a click
 * handler built from the view model, and share opens a system chooser.
 */
package app.privavik.feature.detail

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.privavik.R
import app.privavik.core.model.AppDetail
import app.privavik.di.AppContainer

@Composable
internal fun RowScope.DetailTopAppBarActions(
    data: AppDetail?,
    vm: DetailViewModel,
    context: Context,
    c: AppContainer,
    fav: State<Boolean>,
) {
    // With null data neither button is composed, so the actions row stays empty.
    if (data != null) {
        IconButton(
            onClick = DetailFavoriteToggle(vm),
        ) {
            DetailFavoriteIcon(fav = fav)()
        }
        IconButton(
            onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // Plain-text ACTION_SEND lets any app that accepts text receive the message.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, data.name)
                    // The body is the localized share text formatted with the app name, then a
                    // newline and the backend's invite link.
                    putExtra(
                        Intent.EXTRA_TEXT,
                        context.getString(R.string.share_app_text, data.name) +
                            "\n" + c.backend.inviteLink,
                    )
                }
                context.startActivity(Intent.createChooser(intent, null))
            },
        ) { DetailShareIcon() }
    }
}
