/*
 * Shows the custom app's description as one card in a lazy list.
 */
package app.privavik.feature.customapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.backend.CustomApp

internal class AboutItem(private val app: CustomApp) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title is read from string resources, so it follows the device locale.
        InfoCard(stringResource(R.string.about), app.description)
    }
}
