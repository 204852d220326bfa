/*
 * Draws the favorite icon from a shared Boolean State. When the flag is set, the icon is filled
 * and tinted with the brand danger color; otherwise it is outlined in the theme's onSurface color.
 */
package app.privavik.feature.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.ui.theme.Brand

internal class DetailFavoriteIcon(
    private val fav: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading fav.value here subscribes this composable to the State, so it recomposes when
        // the flag flips.
        val iconVec = if (fav.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
        // The description names the action: remove while favorited, add otherwise.
        val favDescriptionRes =
            if (fav.value) R.string.remove_favorite else R.string.add_favorite
        Icon(
            imageVector = iconVec,
            contentDescription = stringResource(favDescriptionRes),
            tint = if (fav.value) Brand.Danger else MaterialTheme.colorScheme.onSurface
        )
    }
}
