/*
 * Title for the detail screen's top bar. It appears only after the list has scrolled past its
 * first item and shows the app name, or the hint when no name is loaded.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import app.privavik.core.model.AppDetail

internal class DetailTitleText(
    private val listState: LazyListState,
    private val data: AppDetail?,
    private val titleHint: String,
) {
    @Composable
    operator fun invoke() {
        // At index 0 the first item is still at the top, so no title is drawn.
        if (listState.firstVisibleItemIndex > 0) {
            Text(
                text = when {
                    // Covers both a null detail and a null name; long names are cut to one line
                    // with an ellipsis.
                    data?.name == null -> titleHint
                    else -> data.name
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
