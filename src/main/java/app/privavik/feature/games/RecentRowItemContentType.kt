/*
 * Finds the game at a lazy-list index and returns the content type that the supplied function
 * gives for it.
 */
package app.privavik.feature.games

import app.privavik.core.backend.MiniGame

internal class RecentRowItemContentType(
  private val contentType: (MiniGame) -> Any?,
  private val items: List<MiniGame>,
) {
  operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
