/*
 * Exposes the repository's downloads as a StateFlow and forwards each user action to the
 * repository in its own coroutine in viewModelScope.
 */
package app.privavik.feature.downloads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.privavik.core.database.DownloadEntity
import app.privavik.core.download.DownloadRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadsViewModel(private val repo: DownloadRepository) : ViewModel() {

    /**
     * Holds an empty list until the repository's first emission, and stops collecting five seconds
     * after the last subscriber leaves, so short gaps do not restart the upstream.
     */
    val all: StateFlow<List<DownloadEntity>> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each action returns its Job so a caller can join or cancel it, and every job is cancelled
     * when viewModelScope is cleared.
     */
    fun pause(id: Long): Job = viewModelScope.launch { repo.pause(id) }
    fun resume(id: Long): Job = viewModelScope.launch { repo.resume(id) }
    fun retry(id: Long): Job = viewModelScope.launch { repo.retry(id) }
    fun cancel(id: Long): Job = viewModelScope.launch { repo.cancel(id) }
    fun delete(id: Long, file: Boolean): Job = viewModelScope.launch { repo.delete(id, file) }
    fun clearCompleted(): Job = viewModelScope.launch { repo.clearCompleted() }
}
