package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.core.model.HomeSection

/** Lazy list item content for one section; reads [HomeActions] live. */
internal fun HomeSectionItem(
    section: HomeSection,
    actions: HomeActions,
): @Composable LazyItemScope.() -> Unit = {
    HomeSectionView(section, actions)
}
