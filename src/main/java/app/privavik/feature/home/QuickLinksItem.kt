package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy list item content for the [QuickLinks] row; reads [HomeActions] live. */
internal fun QuickLinksItem(
    actions: HomeActions,
): @Composable LazyItemScope.() -> Unit = {
    QuickLinks(actions)
}
