/*
 * Serializable record of one downloadable file; its size is kept as text and its note is optional.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadLink(
    val fileId: String,
    val url: String,
    val title: String,
    val ext: String,
    val size: String,
    val note: String = "",
)
