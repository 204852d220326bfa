/*
 * Holds one question with its answer, serializable through kotlinx.serialization.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Faq(
    val question: String,
    val answer: String
)
