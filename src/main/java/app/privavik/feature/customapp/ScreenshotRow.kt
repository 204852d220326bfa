/*
 * Shows an app's screenshots as a horizontally scrolling row of uniformly sized, cropped images. A
 * tap reports the whole screenshot list together with the tapped image's position, so the caller
 * can open a viewer that starts at that image. An empty list renders an empty row.
 */
package app.privavik.feature.customapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.privavik.core.backend.CustomApp
import coil.compose.AsyncImage

@Composable
internal fun ScreenshotRow(
    app: CustomApp,
    onScreenshots: (List<String>, Int) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The index from itemsIndexed matches the url's position in app.screenshots. Each tile is
        // 200dp high with a 9:16 ratio, which makes it about 112.5dp wide, and Crop fills that box
        // by trimming images of other shapes.
        itemsIndexed(app.screenshots) { index, url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .height(200.dp)
                    .aspectRatio(9f / 16f)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onScreenshots(app.screenshots, index) },
            )
        }
    }
}
