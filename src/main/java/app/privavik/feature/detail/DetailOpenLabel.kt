/*
 * Shows the localized open text in the titleMedium style from the current MaterialTheme, matching
 * DetailInstallLabel.
 */
package app.privavik.feature.detail

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R

internal object DetailOpenLabel {
  @Composable
  operator fun invoke() {
    Text(
      text = stringResource(R.string.open),
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
