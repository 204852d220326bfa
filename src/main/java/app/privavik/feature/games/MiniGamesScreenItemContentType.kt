/*
 * Maps a lazy-list index to the content type of the category string at that index.
 */
package app.privavik.feature.games

internal class MiniGamesScreenItemContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) {
  operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
