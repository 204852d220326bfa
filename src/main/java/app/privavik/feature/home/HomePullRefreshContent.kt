/*
 * Chooses what fills the home box: the page content with its picks, an error state whose retry
 * reloads the view model, or a skeleton placeholder.
 */
package app.privavik.feature.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import app.privavik.core.model.AppItem
import app.privavik.core.model.HomePage
import app.privavik.core.util.Loadable
import app.privavik.ui.components.ErrorState

internal class HomePullRefreshContent(private val page: HomePage?, private val actions: HomeActions, private val picks: List<AppItem>, private val state: Loadable<HomePage>, private val vm: HomeViewModel) {
    @Composable
    fun BoxScope.Content() {
        // A non-null page takes priority even when the state is an error; the skeleton shows only
        // when there is no page and no error.
        when {
            page != null -> HomeContent(page = page, actions = actions, backendPicks = picks)
            state is Loadable.Error -> ErrorState(kind = state.kind, onRetry = vm::load)
            else -> HomeSkeleton()
        }
    }
}
