package app.privavik.core.model

/**
 * Bir içerik URL'ından site-içi numeric id'yi çıkarır (örn. .../469-app-...html -> 469).
 * Eşleşme yoksa URL'ın hash kodunu döndürür.
 */
fun idFromUrl(url: String): String {
    // Only the first "/digits-...html" segment in the URL counts.
    val match = Regex("""/(\d+)-[^/]*\.html""").find(url)
    // The fallback hash can be negative, giving an id like "-123".
    return match?.groupValues?.get(1) ?: url.hashCode().toString()
}
