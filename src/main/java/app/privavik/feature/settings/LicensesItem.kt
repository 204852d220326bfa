/*
 * Renders the licenses settings row, which has no URL and always reports the key "licenses" to
 * onInfo when tapped.
 */
package app.privavik.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.ui.theme.AppIcons

internal class LicensesItem(private val onInfo: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        Item(
            AppIcons.code,
            stringResource(R.string.settings_licenses),
            null,
            onClick = { onInfo("licenses") },
        )
    }
}
