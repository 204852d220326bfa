package app.privavik.core.model

/** A tag from the site's tag index, with the number of apps under it. */
data class TagItem(val title: String, val url: String, val count: Int)
