package app.privavik.feature.home

import app.privavik.core.model.AppItem

/** Per-tile "open this pick" action: [HomeActions.onOpen] with [item], live reads. */
internal class PicksOpenAppAction(
    private val actions: HomeActions,
    private val item: AppItem,
) : () -> Unit {
    /**
     * Reads onOpen on each click, not when the tile is built.
     */
    override fun invoke() = actions.onOpen(item)
}
