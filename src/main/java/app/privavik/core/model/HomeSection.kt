package app.privavik.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding input that omits moreUrl or any item list gives null or an empty list, so the lists
 * never need null checks.
 */
@Serializable
data class HomeSection(
    val type: SectionType,
    val title: String,
    val moreUrl: String? = null,
    val apps: List<AppItem> = emptyList(),
    val features: List<FeatureItem> = emptyList(),
    val collections: List<CollectionItem> = emptyList(),
    val news: List<NewsItem> = emptyList(),
)
