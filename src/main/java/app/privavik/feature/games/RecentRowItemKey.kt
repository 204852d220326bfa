/*
 * Finds the game at a lazy-list index and returns the key that the supplied function gives for it.
 */
package app.privavik.feature.games

import app.privavik.core.backend.MiniGame

internal class RecentRowItemKey(
  private val key: (MiniGame) -> Any?,
  private val items: List<MiniGame>,
) {
  operator fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
