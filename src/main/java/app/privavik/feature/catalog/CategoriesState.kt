/*
 * Holds one snapshot of the sub-category load; by default it starts as loading, with no items and
 * no error.
 */
package app.privavik.feature.catalog

import app.privavik.core.model.Category
import app.privavik.core.util.ErrorKind

data class CategoriesState(
    val loading: Boolean = true,
    val items: List<Category> = emptyList(),
    val error: ErrorKind? = null,
)
