/*
 * Shows a Google Play text button for an app detail when the detail carries a Play URL; tapping it
 * asks the system to open that URL through an ACTION_VIEW intent started from the captured
 * context.
 */
package app.privavik.feature.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.privavik.core.model.AppDetail

internal class PlayStoreButton(
    private val detail: AppDetail,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ): Unit {
        // When googlePlayUrl is null, nothing is drawn.
        if (detail.googlePlayUrl != null) {
            TextButton(
                onClick = {
                    // Failures to start the activity are ignored.
                    runCatching {
                        // Uri.parse performs no validation, so any problem with the URL shows up
                        // only when the activity is started.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(detail.googlePlayUrl),
                            ),
                        )
                    }
                },
                modifier =
                    Modifier
                        .padding(
                            horizontal = 8.dp,
                        ),
            ) {
                // The label is a fixed literal rather than a string resource.
                Text("Google Play")
            }
        }
    }
}
