/*
 * Maps a lazy list index to a key built from that index and its item.
 */
package app.privavik.feature.home

import app.privavik.core.model.AppItem

private class PopularRowKey(
    private val key: (Int, AppItem) -> Any,
    private val items: List<AppItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
