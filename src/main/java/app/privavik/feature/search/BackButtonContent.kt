/*
 * Draws an icon button showing the auto-mirrored back arrow, which flips in right-to-left layouts,
 * and runs onBack on each tap.
 */
package app.privavik.feature.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Renders the back button.
 */
internal class BackButtonContent(private val onBack: () -> Unit) {
  @Composable
  operator fun invoke() {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
  }
}
