/*
 * Serializable category entry made of a title and a url, both strings.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(val title: String, val url: String)
