/*
 * Shows the localized install text in the titleMedium style from the current MaterialTheme, the
 * same style DetailOpenLabel uses.
 */
package app.privavik.feature.detail

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R

internal object DetailInstallLabel {
  @Composable
  operator fun invoke() {
    Text(
      text = stringResource(R.string.install),
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
