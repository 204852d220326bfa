/*
 * Binds one app item to a callback that passes it to onOpen.
 */
package app.privavik.feature.home

import app.privavik.core.model.AppItem

internal class UsefulCardOpenAction(private val actions: HomeActions, private val item: AppItem) : () -> Unit {
    override fun invoke() = actions.onOpen(item)
}
