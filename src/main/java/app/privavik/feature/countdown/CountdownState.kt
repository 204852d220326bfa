package app.privavik.feature.countdown

import app.privavik.core.model.CdnInfo
import app.privavik.core.util.ErrorKind

data class CountdownState(
    val total: Int,
    val remaining: Int,
    val info: CdnInfo? = null,
    val error: ErrorKind? = null,
    /** True while the download is being started. */
    val starting: Boolean = false,
    /** Id of the started download; the screen navigates on this. */
    val startedId: Long? = null,
    val message: String? = null,
) {
    /**
     * A zero or negative remaining count counts as finished.
     */
    val timerDone: Boolean get() = remaining <= 0
    /**
     * Both the finished timer and the link info are required.
     */
    val ready: Boolean get() = timerDone && info != null
}
