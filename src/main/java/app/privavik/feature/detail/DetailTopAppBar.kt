/*
 * Builds the detail screen's top app bar by handing its inputs to helper composables for the
 * title, back button and action icons, and attaching the given scroll behavior.
 */
package app.privavik.feature.detail

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.privavik.core.model.AppDetail
import app.privavik.di.AppContainer

@Composable
internal fun DetailTopAppBar(
    scroll: TopAppBarScrollBehavior,
    listState: LazyListState,
    data: AppDetail?,
    titleHint: String?,
    actions: DetailActions,
    vm: DetailViewModel,
    context: Context,
    c: AppContainer,
    fav: State<Boolean>,
) {
    // The title and back-button helpers each return a value that is invoked at once inside its
    // slot, and a null titleHint reaches the title as an empty string.
    TopAppBar(
        title = { DetailTitleText(listState = listState, data = data, titleHint = titleHint.orEmpty())() },
        navigationIcon = { DetailBackButton(actions = actions)() },
        actions = { DetailTopAppBarActions(data = data, vm = vm, context = context, c = c, fav = fav) },
        scrollBehavior = scroll,
    )
}
