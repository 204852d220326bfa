/*
 * Places a native ad card in the detail list, labelled with the app's id.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.privavik.core.model.AppDetail
import app.privavik.ui.components.NativeAdCard

internal class DetailAdItem(private val d: AppDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // For an id of 42 the argument is "detail-42".
        NativeAdCard("detail-${d.id}")
    }
}
