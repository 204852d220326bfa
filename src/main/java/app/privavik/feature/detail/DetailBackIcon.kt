/*
 * Draws the auto-mirrored back arrow with a localized description; the object's invoke operator
 * lets callers write DetailBackIcon() as if it were a composable function.
 */
package app.privavik.feature.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R

internal object DetailBackIcon {
  @Composable
  operator fun invoke() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
  }
}
