/*
 * Renders the FAQ section of an app's detail page: a header and one FaqItem per question and
 * answer pair, in list order.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.model.AppDetail
import app.privavik.ui.components.SectionHeader

internal class DetailFaqItem(private val d: AppDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // With an empty list neither the header nor any entries are emitted.
        if (d.faq.isNotEmpty()) {
            SectionHeader(stringResource(R.string.faq))
            d.faq.forEach { entry -> FaqItem(question = entry.question, answer = entry.answer) }
        }
    }
}
