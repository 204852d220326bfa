/*
 * Wraps FavoriteDao so callers read and write favorites as AppItem values, with the URL
 * identifying an item for lookups and removal.
 */
package app.privavik.data

import app.privavik.core.database.FavoriteDao
import app.privavik.core.database.FavoriteEntity
import app.privavik.core.model.AppItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FavoritesRepository(private val dao: FavoriteDao) {

    // Saved favorites mapped back to AppItem.
    fun observeAll(): Flow<List<AppItem>> = dao.observeAll().map { list -> list.map { it.toItem() } }

    fun isFavorite(url: String): Flow<Boolean> = dao.observeIsFavorite(url)

    suspend fun add(item: AppItem) {
        dao.upsert(FavoriteEntity.from(item))
    }

    suspend fun remove(url: String) {
        dao.delete(url)
    }

    /**
     * Trusts the caller's flag rather than querying: true deletes by item.url, false upserts the
     * whole item.
     */
    suspend fun toggle(item: AppItem, currentlyFavorite: Boolean) {
        if (currentlyFavorite) remove(item.url) else add(item)
    }
}
