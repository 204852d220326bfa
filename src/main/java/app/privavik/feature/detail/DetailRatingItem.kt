/*
 * Shows the rating block only when the app has at least one vote or a positive rating percent.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.privavik.core.model.AppDetail

internal class DetailRatingItem(private val d: AppDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        if (d.votes > 0 || d.ratingPercent > 0) Rating(d)
    }
}
