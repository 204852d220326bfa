/*
 * Shows an app's mod information as a full-width card with a faint tint of the brand mod color,
 * and hands the card body to DetailModInfoCardContent.
 */
package app.privavik.feature.detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.privavik.core.model.AppDetail
import app.privavik.ui.theme.Brand

internal class DetailModInfoItem(private val d: AppDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Blank or whitespace-only text skips the whole card, so no empty tinted box appears.
        if (d.modInfoText.isNotBlank()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Brand.Mod.copy(alpha = 0.1f))
            ) {
                DetailModInfoCardContent(d)
            }
        }
    }
}
