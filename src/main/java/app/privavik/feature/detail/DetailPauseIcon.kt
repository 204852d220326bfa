/*
 * Draws the app's pause icon with a localized description, so screen readers can announce it even
 * without visible text.
 */
package app.privavik.feature.detail

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.ui.theme.AppIcons

internal object DetailPauseIcon {
  @Composable
  operator fun invoke() {
    Icon(
        imageVector = AppIcons.pause,
        contentDescription = stringResource(R.string.pause),
    )
  }
}
