/*
 * Emits a download icon, a 6 dp gap and the localized download text as three sibling nodes with no
 * layout of their own, so the enclosing layout arranges them.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.ui.theme.AppIcons

internal object DetailDownloadLabel {
  @Composable
  operator fun invoke() {
    // No description, because the text next to it already names the action.
    Icon(
      imageVector = AppIcons.download,
      contentDescription = null,
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = stringResource(R.string.download))
  }
}
