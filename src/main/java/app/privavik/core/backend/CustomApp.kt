package app.privavik.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A custom-listed MOD on the PrivaVik server.
 *
 * A listed app is addressed by the deep link `privavik://app/{id}`.
 */
@Serializable
data class CustomApp(
    val id: Long,
    val kind: String = "game",
    val title: String,
    @SerialName("package") val packageName: String = "",
    val version: String = "",
    val size: String = "",
    val category: String = "",
    val icon: String = "",
    val banner: String = "",
    val badges: List<String> = emptyList(),
    val featured: Boolean = false,
    val downloads: Int = 0,
    val description: String = "",
    val modInfo: String = "",
    val downloadUrl: String = "",
    val screenshots: List<String> = emptyList(),
) {
    /** The post URL for this app, e.g. privavik://app/42. */
    val postUrl: String get() = postUrlFor(id)

    companion object {
        // Building and parsing both use this prefix, so idFrom(postUrlFor(id)) returns id.
        const val SCHEME = "privavik://app/"

        /** Post URL for an app id. */
        fun postUrlFor(id: Long): String = "$SCHEME$id"

        /** Extract the app id from a `privavik://app/{id}` URL, or null if it isn't one. */
        fun idFrom(url: String): Long? {
            // removePrefix leaves a non-matching string unchanged, so without this check a bare
            // "42" would parse; the match is case-sensitive.
            if (!url.startsWith(SCHEME)) return null
            return url.removePrefix(SCHEME).substringBefore('?').toLongOrNull()
        }
    }
}
