/*
 * Builds a settings row whose click empties the memory and disk image caches of Coil's loader for
 * the given context, then passes the caller's cleared text to snackbar.
 */
package app.privavik.feature.settings

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.ui.theme.AppIcons

import coil.Coil

@Composable
internal fun LazyItemScope.ClearCacheItem(context: Context, snackbar: (String) -> Unit, cleared: String) {
    // A cache that is null is skipped by ?., and the snackbar still fires.
    Item(
        icon = AppIcons.image,
        title = stringResource(R.string.settings_clear_image_cache),
        subtitle = null,
        onClick = {
            Coil.imageLoader(context).memoryCache?.clear()
            Coil.imageLoader(context).diskCache?.clear()
            snackbar(cleared)
        },
    )
}
