/*
 * Maps an index to the key that key gives for the item at that index.
 */
package app.privavik.feature.catalog

import kotlin.jvm.functions.Function1

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
