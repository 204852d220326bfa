package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy list item content for the [SearchPill] row; reads [HomeActions.onSearch] live. */
internal fun SearchPillItem(
    actions: HomeActions,
): @Composable LazyItemScope.() -> Unit = {
    SearchPill(actions.onSearch)
}
