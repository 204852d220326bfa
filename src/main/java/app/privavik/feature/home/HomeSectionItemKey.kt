/*
 * Maps a lazy list index to the key of the item at that index.
 */
package app.privavik.feature.home

private class HomeSectionItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
