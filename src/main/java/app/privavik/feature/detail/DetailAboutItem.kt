/*
 * Renders the app's About section inside a lazy list: a section header, then the description
 * parsed from HTML into styled text, shown in a padded box and collapsed to five lines.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.core.model.AppDetail
import app.privavik.ui.components.SectionHeader

internal class DetailAboutItem(private val d: AppDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader(stringResource(R.string.about))
        // Falls back to the plain-text description if the HTML cannot be parsed.
        val annotated = remember(d.descriptionHtml) {
            runCatching { AnnotatedString.fromHtml(d.descriptionHtml) }
                .getOrElse { AnnotatedString(d.descriptionText) }
        }
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            ExpandableText(annotated, maxLines = 5)
        }
    }
}
