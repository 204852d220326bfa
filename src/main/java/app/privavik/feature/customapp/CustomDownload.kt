/*
 * Immutable value holding six string fields describing one download entry.
 */
package app.privavik.feature.customapp

data class CustomDownload(
    val postUrl: String,
    val cdnUrl: String,
    val title: String,
    val icon: String,
    val version: String,
    val size: String,
)
