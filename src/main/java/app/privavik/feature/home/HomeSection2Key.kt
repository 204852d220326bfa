/*
 * Maps a list index to the key of the item at it.
 */
package app.privavik.feature.home

internal class HomeSection2Key(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
