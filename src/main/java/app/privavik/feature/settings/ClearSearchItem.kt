/*
 * Draws a search-history row. A tap starts a coroutine on the caller's scope that empties the
 * container's search history and then reports the given cleared text through the snackbar
 * callback.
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

class ClearSearchItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snackbar: (String) -> Unit,
    private val cleared: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Item(
                AppIcons.history,
                stringResource(R.string.settings_clear_search),
                onClick = {
                    scope.launch {
                        // Because the steps run in sequence, the message waits for clear to finish
                        // and is skipped if clear fails. Repeated taps each launch another
                        // coroutine.
                        container.searchHistory.clear()
                        snackbar(cleared)
                    }
                },
            )
        }
    }
}
