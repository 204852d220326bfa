/*
 * Places one native ad card in a lazy list for a given id.
 */
package app.privavik.feature.customapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.privavik.ui.components.NativeAdCard

internal class NativeAdItem(private val id: Long) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // For id 42, the argument is "custom-42".
        NativeAdCard("custom-$id")
    }
}
