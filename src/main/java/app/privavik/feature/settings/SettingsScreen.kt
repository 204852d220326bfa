/*
 * Builds the settings screen as a Compose list that reads persisted AppSettings from the
 * container's settings flow, renders grouped rows and writes changes back through coroutines
 * launched on the screen's scope. A single nullable string key chooses which single-choice dialog
 * is shown. The same MutableState holding that key is handed to the language and theme rows, and
 * the dialogs clear it when dismissed or after a pick. Shared row composables give toggle, tap and
 * slider rows one layout, and the slider keeps its drag position locally and commits only on
 * release. App language is read from and written to AppCompatDelegate rather than the settings
 * store.
 */
package app.privavik.feature.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Deblur
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ClearAll
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Source
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.core.datastore.ThemeMode
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.launch
import kotlin.ranges.IntRange

/**
 * Settings screen — grouped list. Booleans are toggles, multi-choice options open a dialog.
 */
@Composable
fun SettingsScreen(
    onInfo: (String) -> Unit,
    onCheckUpdate: () -> Unit,
    onBack: (() -> Unit)? = null,
    onRewards: (() -> Unit)? = null,
) {
    val c = container()
    // Until the flow's first emission arrives, every row shows the defaults of a fresh
    // AppSettings(). The State object itself, not just its value, is passed to the row helpers, so
    // they read whatever value is current when they recompose.
    val settingsState = c.settings.settings.collectAsState(AppSettings())
    val settings by settingsState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val snackbar = LocalSnackbar.current
    val links = c.config.current.links

    // which single-choice dialog is open (null = none). Only one at a time.
    val dialogState: MutableState<String?> = remember { mutableStateOf(null) }
    // picker is a delegate over dialogState, and that same object is passed to the rows below. A
    // write through either one changes the single shared value that the when block switches on.
    var picker: String? by dialogState

    // The result callback is empty, so the grant or denial is not acted on here. The launcher is
    // created once at this level and shared by the three notification rows.
    val notifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // stringResource can only be called during composition, so the label is resolved here and
    // passed into the clear actions, whose click callbacks run outside composition.
    val cleared = stringResource(R.string.cleared)
    // current per-app locale. Empty tag == follow system.
    val appLang = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank { "system" }.substringBefore('-')

    // Only the keys "theme", "content_lang" and "app_lang" open a dialog, and any other value,
    // null included, shows none. The theme and content-language picks are persisted in launched
    // coroutines. The app-language pick calls AppCompatDelegate directly, and "system" maps to an
    // empty locale list. appLang keeps only the part before the first '-', so a stored tag of
    // "ru-RU" becomes "ru" and marks the Russian option as selected.
    when (picker) {
        "theme" -> ChoiceDialog(
            title = stringResource(R.string.settings_theme),
            options = listOf(
                ThemeMode.SYSTEM to stringResource(R.string.theme_system),
                ThemeMode.LIGHT to stringResource(R.string.theme_light),
                ThemeMode.DARK to stringResource(R.string.theme_dark),
            ),
            selected = settings.theme,
            onDismiss = { picker = null },
            onSelect = { scope.launch { applyTheme(c, it) } },
        )

        "content_lang" -> ChoiceDialog(
            title = stringResource(R.string.settings_content_language),
            options = listOf(
                "en" to stringResource(R.string.lang_english),
                "ru" to stringResource(R.string.lang_russian),
            ),
            selected = settings.contentLanguage,
            onDismiss = { picker = null },
            onSelect = { scope.launch { applyContentLanguage(c, it) } },
        )

        "app_lang" -> ChoiceDialog(
            title = stringResource(R.string.settings_app_language),
            options = listOf(
                "system" to stringResource(R.string.theme_system),
                "en" to stringResource(R.string.lang_english),
                "ru" to stringResource(R.string.lang_russian),
            ),
            selected = appLang,
            onDismiss = { picker = null },
            onSelect = { code ->
                val locales = if (code == "system") LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(code)
                AppCompatDelegate.setApplicationLocales(locales)
            },
        )
    }

    // The Scaffold's padding is applied to the list so that the first rows start below the top
    // bar. The extra 32dp at the bottom leaves space after the last row.
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_settings)) }, navigationIcon = { BackButton(onBack) }) }) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // Rewards entry, shown only when a handler is given and referrals are enabled in the config.
            if (onRewards != null && c.config.current.referral.enabled) {
                item { RewardsItem(c, onRewards) }
            }

            // Appearance
            item { Header(stringResource(R.string.settings_appearance)) }
            // This row receives the state holders rather than plain values, so it reads the latest
            // settings and can set the shared dialog key itself.
            item { ThemeItem(settingsState, dialogState) }
            // Dynamic colour exists only from Android 12 (API 31, S) up, so on older devices the
            // row is not added at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                item { DynamicColorItem(scope, c, settingsState)() }
            }
            item { with(HighQualityImagesItem(scope, c, settingsState)) { invoke() } }
            item {
                // The catalogues' top bars toggle the same flag; this row sets the layout they open with.
                SwitchItem(AppIcons.gridView, stringResource(R.string.settings_default_layout), stringResource(if (settings.gridLayout) R.string.grid_view else R.string.list_view), settings.gridLayout) {
                    // Switching on stores the flag directly with setGridLayout(true). Switching
                    // off goes through applyListLayout(c) instead of setGridLayout(false).
                    scope.launch { if (it) c.settings.setGridLayout(true) else applyListLayout(c) }
                }
            }

            // Language
            item { Header(stringResource(R.string.settings_language)) }
            // The language row is given the appLang string taken from AppCompatDelegate, not a
            // value from settings, so it shows the per-app locale actually in force.
            item { with(LanguageItem(appLang, dialogState)) { invoke() } }
            item { with(ContentLanguageItem(settingsState, dialogState)) { invoke() } }

            // Downloads
            item { Header(stringResource(R.string.settings_downloads)) }
            item { with(WifiOnlyItem(scope, c, settingsState)) { invoke() } }
            item { ParallelDownloadsItem(scope, c, settingsState) }
            item { AutoRetryItem(scope, c, settingsState) }
            // The retry count slider is hidden while auto-retry is off, but retryCount keeps
            // its stored value.
            if (settings.autoRetry) {
                // This item exists only while autoRetry is true, so toggling auto-retry adds or
                // removes a list entry on the next recomposition.
                item { with(SettingsRetryCountItem(scope, c, settingsState)) { invoke() } }
            }
            item { with(SettingsAutoInstallItem(scope, c, settingsState)) { invoke() } }
            item { with(SettingsDeleteAfterInstallItem(scope, c, settingsState)) { invoke() } }
            item { with(SettingsVerifyShaItem(scope, c, settingsState)) { invoke() } }
            item { with(DownloadFolderItem(c)) { invoke() } }

            // Notifications
            item { Header(stringResource(R.string.settings_notifications)) }
            // Each notification row receives the shared permission launcher, which ensureNotif
            // below uses to ask for the permission.
            item { NotifUpdatesItem(notifLauncher, scope, c, settingsState) }
            item { NotifDownloadsItem(notifLauncher, scope, c, settingsState) }
            item { NotifNewItem(notifLauncher, scope, c, settingsState) }

            // Storage & data
            item { Header(stringResource(R.string.settings_storage)) }
            // The three clear rows share the same "cleared" label resolved above for their
            // snackbar message.
            item { ClearCacheItem(ctx, snackbar, cleared) }
            // The trailing (this) passes the item lambda's LazyItemScope receiver to the value the
            // helper returns.
            item { ClearDataCacheItem(scope, c, snackbar, cleared)(this) }
            item { ClearSearchItem(scope, c, snackbar, cleared)(this) }

            // Ads & privacy
            item { Header(stringResource(R.string.settings_ads_privacy)) }
            item { PrivacyItem(links, ctx, onInfo)() }
            item { DmcaItem(links, ctx, onInfo)() }

            // Interface / updates / about
            item { Header(stringResource(R.string.settings_about)) }
            // The string keys "licenses", "privacy", "dmca" and "about" (InfoPage) are passed
            // to onInfo, and the caller routes on them.
            item { CheckUpdateItem(onCheckUpdate)(this) }
            item { TelegramItem(ctx, links)() }
            item { ContactItem(links, ctx)() }
            // ShareItem receives the whole container, not just the links, and is invoked with the
            // item scope like the rows above.
            item { ShareItem(ctx, c)(this) }
            // The website row is hidden when its link is blank.
            if (links.website.isNotBlank()) item { RateItem(ctx, links)(this) }
            item { LicensesItem(onInfo)() }
            item { AboutItem(onInfo)(this) }
        }
    }
}

/**
 * This when expression has no else branch, so adding a ThemeMode value stops it compiling until a
 * label is added. It maps each mode to the same strings the theme dialog uses.
 */
@Composable
internal fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.SYSTEM -> stringResource(R.string.theme_system)
    ThemeMode.LIGHT -> stringResource(R.string.theme_light)
    ThemeMode.DARK -> stringResource(R.string.theme_dark)
}

/** Section header: a faint divider followed by the section title. **/
@Composable
private fun Header(title: String) = Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top,
) {
    // The divider is drawn at 40% of the outlineVariant alpha so that it stays faint between
    // sections.
    HorizontalDivider(
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
    )
    // A start padding of 56dp equals the row's 16dp padding plus the 24dp default icon size plus
    // the 16dp spacer. This lines the header up with the row titles.
    Text(
        title,
        Modifier.padding(start = 56.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Tappable settings row with a leading icon and optional supporting text. **/
@Composable
internal fun Item(icon: ImageVector, title: String, subtitle: String? = null, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Icon(
        icon,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(16.dp))
    // weight(1f) gives the text column all the width left after the icon, so long titles wrap
    // instead of pushing past the row edge.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null subtitle leaves out the second line entirely, so the row becomes a single line.
        if (subtitle != null) Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Settings row with a leading icon and a trailing toggle. **/
@Composable
internal fun SwitchItem(icon: ImageVector, title: String, summary: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().selectable(
        selected = checked,
        onClick = { onCheckedChange(!checked) },
        role = Role.Switch,
    ).padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    // The icon is decorative (contentDescription is null), so accessibility services announce only
    // the row's text and switch state.
    Icon(
        icon,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(16.dp))
    // Here the weighted column fills the space between the icon and the Switch, which keeps the
    // Switch pinned to the end of the row.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null summary drops the second line, just as a null subtitle does in Item.
        if (summary != null) Text(
            summary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // onCheckedChange is null, so the Switch only displays the state. Taps anywhere on the row go
    // through selectable, which calls onCheckedChange(!checked). The row is then one touch target
    // announced with Role.Switch.
    Switch(checked, onCheckedChange = null)
}

/** Settings row with a leading icon and a trailing Slider (range + steps + onValueChangeFinished commit). **/
@Composable
internal fun SliderItem(icon: ImageVector, title: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    // drag locally, commit on release; the local position is reset whenever the committed value changes.
    var pos by remember(value) { mutableStateOf(value.toFloat()) }
    // pos is remembered keyed on value, so when the stored value changes from outside, the local
    // drag position snaps back to it.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(16.dp))
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // This label shows the live drag position rather than the committed value, so it
            // updates while the thumb moves.
            Text(
                pos.toInt().toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // steps is the number of stops between the two ends. For a range of 1..5 that is 5 - 1 - 1
        // = 3, which gives stops at 1, 2, 3, 4 and 5, one for each integer. A one-value range such
        // as 3..3 gives -1, which is coerced to 0. onChange runs only once the drag finishes, so
        // the store is written once per gesture rather than on every frame.
        Slider(
            value = pos,
            onValueChange = { pos = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = (range.last - range.first - 1).coerceAtLeast(0),
            onValueChangeFinished = { onChange(pos.toInt()) },
            modifier = Modifier.padding(start = 40.dp),
        )
    }
}

/** Single-select dialog — a list of RadioButton rows; picking one dispatches the selection and closes. **/
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.close)) } },
    title = { Text(title) },
    text = {
        Column {
            // Each option is marked as selected by equality with selected. Picking a row calls
            // onSelect first and then onDismiss, so the caller's dialog key is cleared after the
            // selection has been dispatched.
            options.forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(
                        selected = value == selected,
                        onClick = { onSelect(value); onDismiss() },
                        role = Role.RadioButton,
                    ).padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the surrounding row's selectable handles the tap,
                    // and the RadioButton only shows the state.
                    RadioButton(selected = value == selected, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    },
)

/** The settings the rows show: the value of the screen's collected settings state. **/
internal fun settingsState(state: State<AppSettings>): AppSettings = state.value

// Asks for the notification permission where the platform requires it.
internal fun ensureNotif(notifLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    // POST_NOTIFICATIONS is a runtime permission from Android 13 (TIRAMISU) onward. On earlier
    // versions nothing is launched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The outcome reaches the launcher's empty callback, so the calling row continues whether
        // or not the permission is granted.
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
