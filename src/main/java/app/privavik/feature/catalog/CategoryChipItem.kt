/*
 * Draws the filter chip for the category at index i, which must be within the bounds of items. The
 * chip shows as selected when the view model's selected category equals that category's url, and a
 * click passes the url to selectCategory.
 */
package app.privavik.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.privavik.core.model.Category

@Composable
internal fun LazyItemScope.CategoryChipItem(
    items: List<Category>,
    vm: CatalogViewModel,
    i: Int,
) {
            val category = items[i]
            val selected = vm.selectedCategory.value == category.url
            FilterChip(
                selected = selected,
                onClick = { vm.selectCategory(category.url) },
                label = { Text(category.title) },
            )
}
