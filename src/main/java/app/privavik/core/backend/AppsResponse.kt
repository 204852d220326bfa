/*
 * Serializable wrapper for a list of CustomApp; a missing "apps" field decodes as empty.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class AppsResponse(
    val apps: List<CustomApp> = emptyList(),
)
