/*
 * Draws a settings row whose tap launches a coroutine on the caller's scope. The coroutine clears
 * the site cache held by the app container, then shows the prebuilt cleared message through the
 * snackbar callback.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearDataCacheItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snackbar: (String) -> Unit,
    private val cleared: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Item(
                AppIcons.storage,
                stringResource(R.string.settings_clear_data_cache),
                onClick = {
                    scope.launch {
                        // The snackbar call follows in the same coroutine, so the message shows
                        // only after clearCache returns and never if it throws. Each tap launches
                        // its own coroutine.
                        container.site.clearCache()
                        snackbar(cleared)
                    }
                },
            )
        }
    }
}
