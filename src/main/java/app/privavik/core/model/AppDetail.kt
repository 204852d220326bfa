/*
 * Holds everything shown for one app in a single serializable value: identity, descriptive text,
 * media, version data, vote counts, download links and related app items.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

/**
 * No property declares a default, so with default settings decoding needs every field present;
 * only googlePlayUrl and googlePlayId accept null.
 */
@Serializable
data class AppDetail(
    val url: String,
    val id: String,
    val name: String,
    val headline: String,
    val icon: String,
    val category: String,
    val badges: List<Badge>,
    val abis: List<String>,
    val specs: List<Spec>,
    val version: String,
    val size: String,
    val updated: String,
    val androidVersion: String,
    val googlePlayUrl: String?,
    val googlePlayId: String?,
    val screenshots: List<Screenshot>,
    val descriptionHtml: String,
    val descriptionText: String,
    val modInfoText: String,
    val faq: List<Faq>,
    val ratingPercent: Int,
    val likes: Long,
    val dislikes: Long,
    val votes: Long,
    val downloads: List<DownloadLink>,
    val similar: List<AppItem>,
)
