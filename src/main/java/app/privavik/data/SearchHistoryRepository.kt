/*
 * Keeps past search queries through SearchHistoryDao and exposes them as plain strings.
 */
package app.privavik.data

import app.privavik.core.database.SearchHistoryDao
import app.privavik.core.database.SearchHistoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SearchHistoryRepository(private val dao: SearchHistoryDao) {

    fun observe(): Flow<List<String>> = dao.observeRecent().map { list -> list.map { it.query } }

    suspend fun add(q: String) {
        // Blank or empty queries are dropped, and others are stored trimmed, so " cat " is saved
        // as "cat".
        if (q.isBlank()) return
        dao.upsert(SearchHistoryEntity(q.trim()))
    }

    suspend fun remove(q: String) {
        dao.delete(q)
    }

    suspend fun clear() {
        dao.clear()
    }
}
