/*
 * Shows every tracked app in a pull-to-refresh list, split into apps with a detected update and
 * all the others. UpdatesScreen gets UpdatesViewModel from the app container and collects its
 * apps, lastCheck and checking state. Both the pull gesture and the Check now button call
 * vm.check, and checking drives the refresh indicator and disables the button. Each row is a
 * TrackedCard that opens the app's page through onOpen. For installed apps in the non-update
 * section, the card can also start the app through the container's installer.
 */
package app.privavik.feature.updates

import android.text.format.DateUtils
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.data.TrackedApp
import app.privavik.ui.components.AppIcon
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.SectionHeader
import app.privavik.ui.components.SmallTag
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand

/** All tracked mods; the ones with a detected update are called out at the top. */
@Composable
fun UpdatesScreen(
    onBack: () -> Unit,
    onOpen: (url: String, name: String, icon: String) -> Unit
) {
    val container = container()
    // The factory only builds a view model when the owner has none yet. Recompositions reuse the
    // same UpdatesViewModel and the state it holds.
    val vm: UpdatesViewModel =
        viewModel(factory = viewModelFactory { initializer { UpdatesViewModel(container) } })
    val apps by vm.apps.collectAsState()
    val lastCheck by vm.lastCheck.collectAsState()
    val checking by vm.checking.collectAsState()
    val context = LocalContext.current

    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.updates)) }, navigationIcon = {
            IconButton(onBack) {
                Icon(
                    AppIcons.back, stringResource(R.string.back)
                )
            }
        })
    }) { pad ->
        PullToRefreshBox(
            isRefreshing = checking,
            onRefresh = vm::check,
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
        ) {
            when {
                // For a null list this comparison is false, not true, so only a loaded list with
                // zero entries shows the empty message.
                apps?.isEmpty() == true -> MessageState(
                    icon = AppIcons.update,
                    title = stringResource(R.string.no_updates),
                    body = stringResource(R.string.tracked_apps)
                )

                else -> {
                    // A list that has not loaded yet is treated as empty, so the header row still shows
                    val pending = (apps ?: emptyList()).filter { it.hasUpdate }
                    // Together the two filters split the list: each app lands in exactly one
                    // section, and both keep the order the view model supplied.
                    val current = (apps ?: emptyList()).filterNot { it.hasUpdate }
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                        item {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp), verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A lastCheck of zero or less is shown as a dash. Otherwise the
                                // relative text, such as "5 minutes ago", is worked out at
                                // composition time and only changes when this row recomposes.
                                Text(
                                    stringResource(
                                        R.string.last_checked,
                                        if (lastCheck > 0) DateUtils.getRelativeTimeSpanString(lastCheck)
                                            .toString() else "—"
                                    ), modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // While checking is true the button is disabled, so a running
                                // check cannot be started a second time from here.
                                OutlinedButton(onClick = vm::check, enabled = !checking) {
                                    Text(stringResource(R.string.check_now))
                                }
                            }
                        }
                        if (pending.isNotEmpty()) {
                            item {
                                // The count is appended to the header text, so three pending apps
                                // give the update_available string followed by " (3)".
                                SectionHeader("${stringResource(R.string.update_available)} (${pending.size})")
                            }
                            // The "u" and "t" prefixes keep keys distinct between the two
                            // sections, so an app that moves sections after a check does not clash
                            // with its old key. Package names must still be unique within the
                            // list, because LazyColumn rejects duplicate keys.
                            items(pending.size, key = { "u" + pending[it].entity.packageName }) { i ->
                                val it = pending[i]
                                TrackedCard(it, onClick = {
                                    onOpen(
                                        it.entity.postUrl,
                                        it.entity.title,
                                        it.entity.icon
                                    )
                                })
                            }
                        }
                        if (current.isNotEmpty()) {
                            item { SectionHeader(stringResource(R.string.installed)) }
                            // Only rows in this section pass an onLaunch lambda, so pending rows
                            // can never show the Open button.
                            items(current.size, key = { "t" + current[it].entity.packageName }) { i ->
                                val it = current[i]
                                TrackedCard(it, onClick = {
                                    onOpen(
                                        it.entity.postUrl,
                                        it.entity.title,
                                        it.entity.icon
                                    )
                                }) {
                                    // When launchIntent returns null, the tap does nothing instead
                                    // of starting an activity.
                                    container.installer.launchIntent(it.entity.packageName)?.let(context::startActivity)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A tracked mod row. Whole card opens its page; trailing button is Update (if pending) or Open. */
@Composable
private fun TrackedCard(app: TrackedApp, onClick: () -> Unit, onLaunch: (() -> Unit)? = null) {
    // The card's own onClick makes the whole row a tap target that opens the app's page.
    Card(
        onClick,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(app.entity.icon, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    app.entity.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // For example, installed "1.2" with site version "1.3" and an update reads "1.2  →
                // 1.3". An app with no installed version and no update reads just "—".
                val versions = (app.installedVersion ?: "—") + if (app.hasUpdate) "  →  " + app.entity.siteVersion else ""
                Text(
                    versions,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (app.hasUpdate) Brand.Upd
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The tag appears only for apps that are not installed; its text comes from the
                // empty_title resource.
                if (!app.isInstalled) SmallTag(stringResource(R.string.empty_title))
            }
            when {
                // The branches are checked in order, so a pending update wins over being
                // installed. The Update button reuses onClick, so it opens the same page as
                // tapping the card. Any other case, including an app that is not installed, gets
                // the check icon.
                app.hasUpdate -> Button(onClick) { Text(stringResource(R.string.update)) }
                // An app can be installed and still show the check icon when no onLaunch is given,
                // as happens for every pending-section row.
                app.isInstalled && onLaunch != null -> OutlinedButton(onLaunch) { Text(stringResource(R.string.open)) }
                else -> Icon(Icons.Filled.CheckCircle, null, tint = Brand.Mod)
            }
        }
    }
}
