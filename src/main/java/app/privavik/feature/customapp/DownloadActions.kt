/*
 * Renders a full-width download button that packs the app's fields into a CustomDownload for the
 * caller. A second button, leading to the downloads screen, is added only while a stored download
 * record exists. The composable holds no state of its own: it reads existing on each recomposition
 * and reports clicks only through the two callbacks.
 */
package app.privavik.feature.customapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.backend.CustomApp
import app.privavik.core.database.DownloadEntity
import app.privavik.ui.theme.AppIcons

@Composable
internal fun DownloadActions(
    app: CustomApp,
    existing: State<DownloadEntity?>,
    onDownload: (CustomDownload) -> Unit,
    onDownloads: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        // The button is disabled when downloadUrl is blank, so a CustomDownload is built only when
        // there is a URL to use. The URL is passed on with a "direct:" prefix, and the remaining
        // fields are copied unchanged.
        Button(
            onClick = {
                onDownload(
                    CustomDownload(
                        app.postUrl,
                        "direct:${app.downloadUrl}",
                        app.title,
                        app.icon,
                        app.version,
                        app.size,
                    )
                )
            },
            enabled = app.downloadUrl.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Icon(AppIcons.download, null)
            Spacer(Modifier.width(8.dp))
            // The size is appended only when it is non-blank; for example, a size of "12 MB" gives
            // the download label followed by " (12 MB)".
            Text(
                text = stringResource(R.string.download) + if (app.size.isNotBlank()) " (${app.size})" else "",
                fontWeight = FontWeight.Bold,
            )
        }
        // Reading existing.value here ties this branch to the state, so the button appears or
        // disappears on recomposition as the record changes.
        if (existing.value != null) {
            OutlinedButton(
                onClick = onDownloads,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(stringResource(R.string.nav_downloads)) }
        }
    }
}
