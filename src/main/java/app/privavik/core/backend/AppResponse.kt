/*
 * Serializable wrapper for one optional CustomApp; a missing "app" field decodes as null.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class AppResponse(
    val app: CustomApp? = null,
)
