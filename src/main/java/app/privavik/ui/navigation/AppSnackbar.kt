package app.privavik.ui.navigation

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/** The snackbar host of the app root. */
@Composable
internal fun AppSnackbar(snackbarHost: SnackbarHostState) {
    // Displays whatever is queued on snackbarHost, one snackbar at a time.
    SnackbarHost(snackbarHost)
}
