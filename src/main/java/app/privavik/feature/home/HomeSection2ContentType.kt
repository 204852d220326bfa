/*
 * Maps a list index to the content type of the item at it.
 */
package app.privavik.feature.home

internal class HomeSection2ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
