/*
 * Draws a star-marked rating row whose tap opens the website link from the injected Links in a
 * browser, using the Context supplied when the item was built.
 */
package app.privavik.feature.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.config.Links
import app.privavik.ui.components.openInBrowser

class RateItem(
    private val context: Context,
    private val links: Links,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // The context comes from the constructor and is not read during composition.
            Item(
                Icons.Filled.Star,
                stringResource(R.string.settings_rate),
                onClick = { openInBrowser(context, links.website) },
            )
        }
    }
}
