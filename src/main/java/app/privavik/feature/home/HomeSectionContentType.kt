/*
 * Maps a lazy list index to the content type of the item at that index.
 */
package app.privavik.feature.home

private class HomeSectionContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
