package app.privavik.feature.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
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
    // Until the store emits, the screen renders the defaults of AppSettings(), so toggles can
    // briefly show default states.
    val settings by c.settings.settings.collectAsState(AppSettings())
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val snackbar = LocalSnackbar.current
    // Links are read from the config current at this composition.
    val links = c.config.current.links

    // which single-choice dialog is open (null = none). Only one at a time.
    var picker: String? by remember { mutableStateOf(null) }

    // The grant result is ignored. Each toggle that needs notifications asks again when it is
    // turned on.
    val notifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Asks for the notification permission where the platform requires it.
    fun ensureNotif() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The string is resolved during composition because stringResource cannot be called from the
    // coroutine lambdas that show the snackbar.
    val cleared = stringResource(R.string.cleared)
    // current per-app locale. Empty tag == follow system.
    val appLang = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank { "system" }.substringBefore('-')

    // Any picker value other than these three keys shows no dialog. ChoiceDialog resets picker to
    // null after a selection.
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

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.screen_settings)) }, navigationIcon = { SettingsBackIcon(onBack) }) }) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // Rewards entry, shown only when a handler is given and referrals are enabled in the config.
            if (onRewards != null && c.config.current.referral.enabled) {
                item { Item(Icons.Filled.CardGiftcard, stringResource(R.string.screen_rewards), stringResource(R.string.settings_rewards_hint), onRewards) }
            }

            // General
            item { Header(stringResource(R.string.settings_general)) }
            item {
                Item(Icons.Filled.Palette, stringResource(R.string.settings_theme), themeLabel(settings.theme)) {
                    picker = "theme"
                }
            }
            // The dynamic colour row exists only on Android 12 (API 31) and later. Below that it
            // is not offered at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                item {
                    SwitchItem(Icons.Filled.Palette, stringResource(R.string.settings_dynamic_color), stringResource(R.string.hint_dynamic_color), settings.dynamicColor) {
                        // The update and applyTheme run in order in one coroutine, so applyTheme
                        // starts only after update returns. It gets the theme mode captured at
                        // this composition, which this toggle does not change.
                        scope.launch {
                            c.settings.update { s -> s.copy(dynamicColor = it) }
                            applyTheme(c, settings.theme) // re-run so the palette mode applies/clears immediately
                        }
                    }
                }
            }
            item {
                SwitchItem(Icons.Filled.AutoAwesome, stringResource(R.string.settings_wallpaper), stringResource(R.string.hint_wallpaper), settings.dynamicWallpaper) {
                    scope.launch {
                        c.settings.update { s -> s.copy(dynamicWallpaper = it) }
                        applyTheme(c, settings.theme) // re-run so the wallpaper palette applies/clears immediately
                    }
                }
            }
            item {
                SwitchItem(Icons.Filled.Block, stringResource(R.string.settings_material_units), stringResource(R.string.hint_material_units), settings.materialUnits) {
                    scope.launch { c.settings.update { s -> s.copy(materialUnits = it) } }
                }
            }

            // Language
            item { Header(stringResource(R.string.settings_language)) }
            item {
                Item(Icons.Filled.Translate, stringResource(R.string.settings_app_language), languageName(appLang)) {
                    picker = "app_lang"
                }
            }
            item {
                Item(Icons.Filled.Translate, stringResource(R.string.settings_content_language), languageName(settings.contentLanguage)) {
                    picker = "content_lang"
                }
            }

            // Search
            item { Header(stringResource(R.string.settings_search)) }
            item {
                SwitchItem(Icons.Filled.Translate, stringResource(R.string.settings_device_match), stringResource(R.string.hint_device_match), settings.contentLanguageFromDevice) {
                    scope.launch { c.settings.update { s -> s.copy(contentLanguageFromDevice = it) } }
                }
            }
            item {
                // The search cap ranges from 10 to 100.
                SliderItem(Icons.Filled.Speed, stringResource(R.string.settings_search_cap), settings.searchCap, 10..100) {
                    scope.launch { c.settings.update { s -> s.copy(searchCap = it) } }
                }
            }
            item {
                SwitchItem(Icons.Filled.Download, stringResource(R.string.settings_prefetch), stringResource(R.string.hint_prefetch), settings.prefetchNextPage) {
                    scope.launch { c.settings.update { s -> s.copy(prefetchNextPage = it) } }
                }
            }
            item {
                SwitchItem(Icons.Filled.QueryStats, stringResource(R.string.settings_auto_retry), stringResource(R.string.hint_auto_retry), settings.autoRetry) {
                    scope.launch { c.settings.update { s -> s.copy(autoRetry = it) } }
                }
            }
            // The interval slider is hidden while auto-retry is off, but autoRetryMinutes keeps
            // its stored value.
            if (settings.autoRetry) {
                item {
                    // The retry interval in minutes ranges from 10 to 120.
                    SliderItem(Icons.Filled.Speed, stringResource(R.string.settings_auto_retry_interval), settings.autoRetryMinutes, 10..120) {
                        scope.launch { c.settings.update { s -> s.copy(autoRetryMinutes = it) } }
                    }
                }
            }
            item {
                // Kbps limit from 0 to 2000.
                SliderItem(Icons.Filled.Speed, stringResource(R.string.settings_bandwidth), settings.availabilityBandwidthLimitKbps, 0..2000) {
                    scope.launch { c.settings.update { s -> s.copy(availabilityBandwidthLimitKbps = it) } }
                }
            }
            item {
                SwitchItem(Icons.Filled.Refresh, stringResource(R.string.settings_bandwidth_auto), stringResource(R.string.hint_bandwidth_auto), settings.availabilityBandwidthAuto) {
                    scope.launch { c.settings.update { s -> s.copy(availabilityBandwidthAuto = it) } }
                }
            }
            item {
                SwitchItem(Icons.Filled.Save, stringResource(R.string.settings_saver_caches), stringResource(R.string.hint_saver_caches), settings.dataSaverCaches) {
                    scope.launch { c.settings.update { s -> s.copy(dataSaverCaches = it) } }
                }
            }

            // Availability
            item { Header(stringResource(R.string.settings_availability_group)) }
            item {
                SwitchItem(Icons.Outlined.Source, stringResource(R.string.settings_avail_enabled), stringResource(R.string.hint_avail_enabled), settings.availabilityEnabled) {
                    scope.launch {
                        c.settings.update { s -> s.copy(availabilityEnabled = it) }
                        // Turning this on requests the permission and refreshes bookmarked items.
                        // Turning it off only stores the flag.
                        if (it) {
                            ensureNotif()
                            c.availability.refreshBookmarked()
                        }
                    }
                }
            }
            item {
                SwitchItem(Icons.Filled.Deblur, stringResource(R.string.settings_availability), stringResource(R.string.hint_availability), settings.showAvailability) {
                    scope.launch {
                        c.settings.update { s -> s.copy(showAvailability = it) }
                        if (it) ensureNotif()
                    }
                }
            }
            item {
                SwitchItem(Icons.Filled.Download, stringResource(R.string.settings_notify), stringResource(R.string.hint_notify), settings.notifyAvailability) {
                    scope.launch {
                        c.settings.update { s -> s.copy(notifyAvailability = it) }
                        if (it) ensureNotif()
                    }
                }
            }

            // Storage & data
            item { Header(stringResource(R.string.settings_storage)) }
            item {
                Item(Icons.Outlined.ClearAll, stringResource(R.string.settings_clear_media_cache), null) {
                    // The snackbar is shown only after the clear call returns, in the same
                    // coroutine.
                    scope.launch { c.clearMediaCache(); snackbar(cleared) }
                }
            }
            item {
                Item(Icons.Outlined.Storage, stringResource(R.string.settings_clear_data_cache), null) {
                    scope.launch { c.clearAllCaches(); snackbar(cleared) }
                }
            }
            item {
                Item(Icons.Filled.History, stringResource(R.string.settings_clear_history), stringResource(R.string.hint_clear_history)) {
                    // History is cleared by writing an empty list into settings, not through a
                    // separate store.
                    scope.launch { c.settings.update { s -> s.copy(searchHistory = emptyList()) }; snackbar(cleared) }
                }
            }

            // Interface / updates / about
            item { Header(stringResource(R.string.settings_system)) }
            item {
                // The string keys "health", "licenses", "privacy" and "search_rewrite" are passed
                // to onInfo, and the caller routes on them.
                Item(Icons.Outlined.Check, stringResource(R.string.settings_health), null) { onInfo("health") }
            }
            item {
                Item(Icons.Outlined.Check, stringResource(R.string.settings_check_update), stringResource(R.string.hint_update)) {
                    onCheckUpdate()
                }
            }
            item {
                SwitchItem(Icons.Outlined.Info, stringResource(R.string.settings_feedback_acks), stringResource(R.string.hint_feedback_acks), settings.feedbackAcks) {
                    scope.launch { c.settings.update { s -> s.copy(feedbackAcks = it) } }
                }
            }
            // The website row is hidden when its link is blank. The source and support rows always
            // show; if their link is blank, openLink does nothing.
            if (links.website.isNotBlank()) item { Item(Icons.Filled.Public, stringResource(R.string.settings_web), null) { openLink(ctx, links.website) } }
            item { Item(Icons.Filled.Code, stringResource(R.string.settings_source), null) { openLink(ctx, links.source) } }
            item { Item(Icons.Filled.Chat, stringResource(R.string.settings_support), null) { openLink(ctx, links.support) } }
            item { Item(Icons.Outlined.Info, stringResource(R.string.settings_license), null, onClick = { onInfo("licenses") }) }
            item { Item(Icons.Outlined.Info, stringResource(R.string.settings_privacy), null) { onInfo("privacy") } }
            item {
                Item(Icons.Filled.Tag, stringResource(R.string.settings_query_rewrite), null, { onInfo("search_rewrite") })
            }
        }
    }
}

@Composable
private fun themeLabel(mode: ThemeMode): String = when (mode) {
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
    HorizontalDivider(
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
    )
    // The 56dp start inset lines the title up with the row titles: 16dp row padding, plus the 24dp
    // default icon width, plus the 16dp spacer.
    Text(
        title,
        Modifier.padding(start = 56.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Tappable settings row with a leading icon and optional supporting text. **/
@Composable
private fun Item(icon: ImageVector, title: String, suffix: String?, onClick: () -> Unit) = Row(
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
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null suffix leaves out the second line entirely, so the row becomes a single line.
        if (suffix != null) Text(
            suffix,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Settings row with a leading icon and a trailing toggle. **/
@Composable
private fun SwitchItem(icon: ImageVector, title: String, suffix: String?, value: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().selectable(
        selected = value,
        onClick = { onChange(!value) },
        role = Role.Switch,
    ).padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Icon(
        icon,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(16.dp))
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (suffix != null) Text(
            suffix,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The switch has no handler of its own. The whole row toggles through selectable, so one tap
    // gives one onChange and one accessible target.
    Switch(value, onCheckedChange = null)
}

/** Settings row with a leading icon and a trailing Slider (range + steps + onValueChangeFinished commit). **/
@Composable
private fun SliderItem(icon: ImageVector, title: String, value: Int, range: IntRange, onCommit: (Int) -> Unit) {
    // drag locally, commit on release; the local position is reset whenever the committed value changes.
    var pos by remember(value) { mutableStateOf(value.toFloat()) }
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
            Text(
                pos.toInt().toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Slider(
            value = pos,
            onValueChange = { pos = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = (range.last - range.first - 1).coerceAtLeast(0),
            onValueChangeFinished = { onCommit(pos.toInt()) },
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
    confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.dialog_close)) } },
    title = { Text(title) },
    text = {
        Column {
            options.forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(
                        selected = value == selected,
                        onClick = { onSelect(value); onDismiss() },
                        role = Role.RadioButton,
                    ).padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is display-only, like the switch: the row's selectable handles the
                    // click and the radio role.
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

private fun openLink(context: Context, url: String) {
    // A blank URL returns early instead of starting an activity with an empty intent.
    if (url.isBlank()) return
    // runCatching swallows the failure when no installed app can handle the link, so the tap
    // silently does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
