/*
 * Supplies a settings row whose invoke is called from inside a lazy list item, so the row is drawn
 * in that item's scope.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R

class AboutItem(private val onInfo: (String) -> Unit) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // A tap hands onInfo the constant "about", not the title or version text shown on the
            // row.
            Item(
                Icons.Filled.Info,
                stringResource(R.string.app_name),
                stringResource(R.string.settings_version, "1.3.4"),
                onClick = { onInfo("about") },
            )
        }
    }
}
