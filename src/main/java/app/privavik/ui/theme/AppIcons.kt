/*
 * Gathers the Material vectors that screens draw into one object, so a screen names an icon by its
 * role rather than by its Material set and style. Tabs come in filled and outlined pairs. Action,
 * content and settings icons use the rounded style, and the ones with a direction come from the
 * AutoMirrored set. A Kotlin object runs every property initializer on first access, so reading
 * any one member builds all of these vectors at once.
 */
package app.privavik.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons, from the Material sets. Tabs: filled when selected, outlined otherwise. */
object AppIcons {
  // Onglets
  val navHome: ImageVector = Icons.Filled.Home
  /**
   * Both forms share the Home glyph, so selecting the tab changes its fill and not its shape.
   */
  val navHomeOutline: ImageVector = Icons.Outlined.Home
  /**
   * navGames and gamepad draw the same SportsEsports glyph, filled here and rounded below, so
   * changing the tab icon leaves the content icon alone.
   */
  val navGames: ImageVector = Icons.Filled.SportsEsports
  val navGamesOutline: ImageVector = Icons.Outlined.SportsEsports
  /**
   * Apps is split the same way: this pair serves the tab, and the rounded apps below is a separate
   * vector.
   */
  val navApps: ImageVector = Icons.Filled.Apps
  val navAppsOutline: ImageVector = Icons.Outlined.Apps
  /**
   * The rounded download below is its own vector, so restyling the Downloads tab does not change
   * it.
   */
  val navDownloads: ImageVector = Icons.Filled.Download
  val navDownloadsOutline: ImageVector = Icons.Outlined.Download
  /**
   * Filled and outlined Settings form the tab pair; the rounded icons in the Settings group are
   * unrelated vectors.
   */
  val navSettings: ImageVector = Icons.Filled.Settings
  val navSettingsOutline: ImageVector = Icons.Outlined.Settings

  // Actions et contenus
  val back: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack
  /**
   * Rounded from here on, unlike the tab pairs.
   */
  val apps: ImageVector = Icons.Rounded.Apps
  val gamepad: ImageVector = Icons.Rounded.SportsEsports
  val rocket: ImageVector = Icons.Rounded.RocketLaunch
  val search: ImageVector = Icons.Rounded.Search
  val download: ImageVector = Icons.Rounded.Download
  val pause: ImageVector = Icons.Rounded.Pause
  /**
   * Auto-mirrored, so its arrow points the other way in right-to-left layouts.
   */
  val openInNew: ImageVector = Icons.AutoMirrored.Rounded.OpenInNew
  val update: ImageVector = Icons.Rounded.Update
  val category: ImageVector = Icons.Rounded.Category
  /**
   * LibraryBooks and ViewList are auto-mirrored too, while gridView is not, since a grid has no
   * reading direction.
   */
  val library: ImageVector = Icons.AutoMirrored.Rounded.LibraryBooks
  val gridView: ImageVector = Icons.Rounded.GridView
  val viewList: ImageVector = Icons.AutoMirrored.Rounded.ViewList
  val gift: ImageVector = Icons.Rounded.CardGiftcard

  // Settings
  val android: ImageVector = Icons.Rounded.Android
  /**
   * Auto-mirrored like back and openInNew, so it follows the layout direction.
   */
  val article: ImageVector = Icons.AutoMirrored.Rounded.Article
  val code: ImageVector = Icons.Rounded.Code
  val darkMode: ImageVector = Icons.Rounded.DarkMode
  val history: ImageVector = Icons.Rounded.History
  val image: ImageVector = Icons.Rounded.Image
  val language: ImageVector = Icons.Rounded.Language
  val palette: ImageVector = Icons.Rounded.Palette
  val policy: ImageVector = Icons.Rounded.Policy
  val shield: ImageVector = Icons.Rounded.Shield
  val storage: ImageVector = Icons.Rounded.Storage
  /**
   * The last of the plain rounded icons; telegram below uses an auto-mirrored glyph.
   */
  val wifi: ImageVector = Icons.Rounded.Wifi

  // Material has no Telegram logo: the paper plane stands in for it.
  val telegram: ImageVector = Icons.AutoMirrored.Rounded.Send
}
