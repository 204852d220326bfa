/*
 * Shows a native ad card in a lazy list item, labelled "home-" plus the index, so index 2 gives
 * "home-2".
 */
package app.privavik.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.ui.components.NativeAdCard

internal class HomeContentAdItem(private val index: Int) {
    @Composable
    fun LazyItemScope.Content() {
        NativeAdCard("home-${index}")
    }
}
