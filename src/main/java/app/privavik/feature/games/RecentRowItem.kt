/*
 * Draws one entry of the recent-games row: a 76 dp tile without its own label, with the game's
 * title on one line beneath it. The game is looked up by index in the held list, so the index must
 * lie within that list.
 */
package app.privavik.feature.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.privavik.core.backend.MiniGame

internal class RecentRowItem(
  private val items: List<MiniGame>,
  private val play: (MiniGame) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int): Unit {
    val g = items[index]

    Column(
      modifier = Modifier.width(76.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The play callback goes straight to the tile so tapping starts that game; showLabel is
      // false because the title is drawn below.
      GameTile(
        game = g,
        size = 76.dp,
        onPlay = play,
        showLabel = false
      )

      // The title is kept to one ellipsized line so long names stay within the column's 76 dp
      // width.
      Text(
        text = g.title,
        modifier = Modifier.padding(top = 4.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall
      )
    }
  }
}
