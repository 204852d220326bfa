/*
 * Binds one collection item to a callback that passes it to onCollection.
 */
package app.privavik.feature.home

import app.privavik.core.model.CollectionItem

internal class HomeSectionCollectionAction(private val actions: HomeActions, private val item: CollectionItem) : () -> Unit {
    override fun invoke() = actions.onCollection(item)
}
