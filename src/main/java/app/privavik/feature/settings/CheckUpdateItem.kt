/*
 * Draws an update-check row inside a lazy list item and passes taps directly to the onCheckUpdate
 * callback given at construction.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.ui.theme.AppIcons

class CheckUpdateItem(
    private val onCheckUpdate: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // The third argument is null here, where AboutItem supplies version text.
            Item(
                AppIcons.update,
                stringResource(R.string.settings_check_update),
                null,
                onClick = onCheckUpdate,
            )
        }
    }
}
