/*
 * Draws the filled Material share icon with a localized description; the invoke operator makes the
 * object callable as DetailShareIcon() in composable code.
 */
package app.privavik.feature.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R

internal object DetailShareIcon {
  @Composable
  operator fun invoke() {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = stringResource(R.string.share),
    )
  }
}
