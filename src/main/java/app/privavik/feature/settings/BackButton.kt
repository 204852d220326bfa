/*
 * Draws a back icon button only when a back callback is given. With null, nothing is emitted and
 * the slot stays empty.
 */
package app.privavik.feature.settings

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.ui.theme.AppIcons

@Composable
internal fun BackButton(onBack: (() -> Unit)?) {
    if (onBack != null) {
        IconButton(onClick = onBack) {
            Icon(AppIcons.back, contentDescription = stringResource(R.string.back))
        }
    }
}
