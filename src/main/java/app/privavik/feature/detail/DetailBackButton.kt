/*
 * Back button for the detail screen that calls the onBack action from DetailActions when tapped.
 */
package app.privavik.feature.detail

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DetailBackButton(private val actions: DetailActions) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = actions.onBack) {
            DetailBackIcon()
        }
    }
}
