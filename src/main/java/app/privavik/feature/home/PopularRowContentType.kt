/*
 * Gives every index in the list the same content type, "row".
 */
package app.privavik.feature.home

import app.privavik.core.model.AppItem

private class PopularRowContentType(private val items: List<AppItem>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return "row"
    }
}
