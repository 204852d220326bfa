package app.privavik.feature.detail

import androidx.compose.foundation.lazy.LazyListState

// Scrolls to item 9, or to the last item when the list is shorter.
private suspend fun scrollToLastItem(state: LazyListState) {
    // With 4 items this gives index 3; with 0 items it gives -1.
    val idx = 9.coerceAtMost(state.layoutInfo.totalItemsCount - 1)
    state.animateScrollToItem(idx)
}
