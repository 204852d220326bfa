package app.privavik.core.config

import kotlinx.serialization.Serializable

/** External links; each field falls back to its default when absent. */
@Serializable
data class Links(
    val website: String = "https://site.example",
    val telegram: String = "https://t.me/+EXAMPLE_INVITE",
    val contact: String = "mailto:support@site.example",
    val privacy: String = "",
    val dmca: String = "",
    val share: String = "https://site.example",
)
