package app.privavik.feature.info

/** The page names that pick an info page. */
object InfoPage {
    /**
     * Selectors are plain strings, so any value compared against them must match exactly.
     */
    const val PRIVACY = "privacy"
    const val DMCA = "dmca"
    const val LICENSES = "licenses"
    const val ABOUT = "about"
}
