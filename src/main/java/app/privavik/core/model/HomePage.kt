/*
 * Serializable home page holding its sections as a list of HomeSection values.
 */
package app.privavik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HomePage(
    val sections: List<HomeSection>
)
