package app.privavik.core.model

/**
 * Takes the site's numeric id out of a content URL (e.g. .../469-app-...html -> 469).
 * Without a match it returns the URL's hash code.
 */
fun idFromUrl(url: String): String {
    // Only the first "/digits-...html" segment in the URL counts.
    val match = Regex("""/(\d+)-[^/]*\.html""").find(url)
    // The fallback hash can be negative, giving an id like "-123".
    return match?.groupValues?.get(1) ?: url.hashCode().toString()
}
