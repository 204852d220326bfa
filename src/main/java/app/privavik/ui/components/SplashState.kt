package app.privavik.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds whether the splash screen is visible. */
object SplashState {
    /**
     * Starts true; Compose recomposes readers whenever this is set.
     */
    var visible by mutableStateOf(true)
}
