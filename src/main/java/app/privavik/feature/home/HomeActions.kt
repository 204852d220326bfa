/*
 * Groups the home feature's callbacks into one value to pass around together; only onSettings and
 * onRewards have defaults, which do nothing.
 */
package app.privavik.feature.home

import app.privavik.core.model.AppItem
import app.privavik.core.model.CollectionItem

/**
 * As a data class, two instances are equal only when every callback property is equal.
 */
data class HomeActions(
    val onOpen: (AppItem) -> Unit,
    val onOpenFeature: (String, String, String) -> Unit,
    val onSeeAll: (String, String) -> Unit,
    val onSearch: () -> Unit,
    val onFavorites: () -> Unit,
    val onCategories: () -> Unit,
    val onCollections: () -> Unit,
    val onCollection: (CollectionItem) -> Unit,
    val onUpdates: () -> Unit,
    val onSettings: () -> Unit = {},
    val onRewards: () -> Unit = {},
)
