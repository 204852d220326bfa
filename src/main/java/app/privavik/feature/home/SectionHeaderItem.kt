package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.core.model.HomeSection
import app.privavik.ui.components.SectionHeader

/** Lazy list item content for a section's "title + optional See all" header; reads [HomeActions] live. */
internal fun SectionHeaderItem(
    section: HomeSection,
    actions: HomeActions,
): @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        title = section.title,
        onClick = section.moreUrl?.let { moreUrl ->
            { actions.onSeeAll(moreUrl, section.title) }
        },
    )
}
