/*
 * Emits an 18 dp open-in-new icon, an 8 dp gap and the localized Google Play text as sibling
 * nodes, leaving their arrangement to the enclosing layout.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.ui.theme.AppIcons

internal object DetailGooglePlayLabel {
  @Composable
  operator fun invoke() {
    // No description, because the adjacent text already labels the action for screen readers.
    Icon(
      imageVector = AppIcons.openInNew,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.google_play))
  }
}
