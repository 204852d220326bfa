package app.privavik.ui.navigation

import androidx.compose.material3.SnackbarHostState

/** Shows [msg] as a snackbar in [snackbarHost]. */
internal suspend fun showSnackbarMessage(snackbarHost: SnackbarHostState, msg: String) {
    // Suspends until the snackbar is dismissed, so callers wait that long.
    snackbarHost.showSnackbar(msg)
}
