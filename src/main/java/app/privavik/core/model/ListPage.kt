package app.privavik.core.model

import kotlinx.serialization.Serializable

/**
 * Bir liste/kategori sayfası: öğeler, kategori listesi ve sayfalama bilgisi.
 * [totalPages] ve [topItems] verilmezse sırasıyla 0 ve boş liste olur.
 */
@Serializable
data class ListPage(
    val title: String,
    val items: List<AppItem>,
    val categories: List<Category>,
    val page: Int,
    val hasNext: Boolean,
    val totalPages: Int = 0,
    val topItems: List<AppItem> = emptyList(),
)
