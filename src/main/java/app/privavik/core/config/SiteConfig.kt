/*
 * Per-language URL settings for the site, serializable, with two presets sharing one root; abs
 * turns relative links into absolute ones.
 */
package app.privavik.core.config

import kotlinx.serialization.Serializable

@Serializable
data class SiteConfig(
    val base: String,
    val games: String,
    val apps: String,
    val news: String = "news/",
    val tags: String = "tags/",
    val search: String = "?do=search&subaction=search&full_search=0&search_start={page}&story={q}",
    val pagePattern: String = "page/{page}/"
) {
    /** Builds an absolute URL from one relative to the site. */
    fun abs(path: String): String = when {
        path.startsWith("http") -> path
        // Checked before the single-slash case, because protocol-relative links also start with a
        // slash.
        path.startsWith("//") -> "https:$path"
        // Root-relative paths skip the language base: "/x" joins ROOT minus its trailing slash,
        // leaving exactly one slash.
        path.startsWith("/") -> ROOT.trimEnd('/') + path
        else -> base + path
    }

    companion object {
        const val ROOT = "https://5play.org/"

        val EN = SiteConfig(
            base = "https://5play.org/en/",
            games = "android/games/",
            apps = "android/apps/"
        )
        val RU = SiteConfig(
            base = ROOT,
            games = "android/igry/",
            apps = "android/programmy/"
        )
    }
}
