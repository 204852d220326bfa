/*
 * Content-type function that gives null for any item it receives.
 */
package app.privavik.feature.home

internal object HomeSection4NullContentType : (Any?) -> Nothing? {
    override fun invoke(notUsed: Any?): Nothing? = null
}
