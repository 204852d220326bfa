/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package app.privavik.feature.games

internal object RecentRowNullContentType {
  operator fun invoke(item: Any?): Nothing? = null
}
