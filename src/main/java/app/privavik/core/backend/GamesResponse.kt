/*
 * Holds a serializable list of MiniGame entries.
 */
package app.privavik.core.backend

import kotlinx.serialization.Serializable

/**
 * A missing games field decodes as an empty list.
 */
@Serializable
data class GamesResponse(val games: List<MiniGame> = emptyList())
