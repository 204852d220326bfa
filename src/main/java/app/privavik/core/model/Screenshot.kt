/*
 * Serializable pair of strings for one screenshot: a thumbnail form and a full form.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Screenshot(
    val thumb: String,
    val full: String,
)
