package app.privavik.core.util

/**
 * State of a load. [Success.stale] marks data from the cache, [Success.refreshing] a fetch still
 * under way; [Error.cached] keeps the cached copy when the fetch failed.
 */
sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>

    data class Success<out T>(
        val data: T,
        val stale: Boolean = false,
        val refreshing: Boolean = false,
    ) : Loadable<T>

    data class Error<out T>(val kind: ErrorKind, val cached: T? = null) : Loadable<T>

    /** The data to show: fresh or cached on success, the cached copy on error, else null. */
    val dataOrNull: T?
        get() = when (this) {
            is Success -> data
            is Error -> cached
            Loading -> null
        }
}
