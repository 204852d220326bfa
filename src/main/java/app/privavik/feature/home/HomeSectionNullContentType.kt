package app.privavik.feature.home

/** Default content type of a lazy item: none. */
private object HomeSectionNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
