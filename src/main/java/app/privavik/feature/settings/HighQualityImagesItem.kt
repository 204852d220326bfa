/*
 * Shows the image-quality setting as a switch whose checked flag and summary both come from
 * highQualityImages in the shared settings state. Toggling launches a coroutine in the given scope
 * that writes the new value through the container's settings, so the switch shows the change only
 * once that state updates.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.di.AppContainer
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HighQualityImagesItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val state: State<AppSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SwitchItem(
            icon = AppIcons.image,
            title = stringResource(R.string.settings_image_quality),
            summary = stringResource(
                if (state.value.highQualityImages) R.string.quality_high
                else R.string.quality_medium,
            ),
            checked = state.value.highQualityImages,
            onCheckedChange = { v -> scope.launch { container.settings.setHighQualityImages(v) } },
        )
    }
}
