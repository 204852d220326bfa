/*
 * Renders the downloads hub: a view model's single list of downloads is split into active,
 * completed and failed lists, and each list fills one page of a three-page pager under a tab row.
 * Each row is a card whose buttons and progress bar depend on the download's status, and whose
 * clicks go back to the view model as pause, resume, retry, cancel and delete calls. Deleting goes
 * through a confirmation dialog driven by one hoisted state value, `toDelete`, which the page
 * callback sets and the dialog clears. `statusText` and `statusColor` turn a download's fields
 * into the card's status line.
 */
package app.privavik.feature.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel

import app.privavik.R
import app.privavik.core.database.DownloadEntity
import app.privavik.core.database.DownloadStatus
import app.privavik.core.util.Format
import app.privavik.ui.components.AppIcon
import app.privavik.ui.components.BackgroundDownloadsCard
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.SmallTag
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand

/**
 * Download hub organized into three pages — active / completed / failed; a background-downloads
 * card is shown only while active work exists.
 */
@Composable
fun DownloadsScreen(onOpenPost: (String, String, String) -> Unit, onUpdates: () -> Unit) {
    val c = container()
    // The view model is built from the container's downloads source and then kept by `viewModel`
    // across recompositions, so the initializer runs only when no instance exists yet.
    val vm: DownloadsViewModel = viewModel(initializer = { DownloadsViewModel(c.downloads) })
    val all by vm.all.collectAsState()
    // PAUSED is added by hand, so a paused download stays on the first page together with
    // everything `isActive` reports.
    val active = all.filter { it.status.isActive || it.status == DownloadStatus.PAUSED }
    val completed = all.filter { it.status.isFinished }
    val failed = all.filter { it.status == DownloadStatus.FAILED || it.status == DownloadStatus.CANCELLED }
    // The page count of 3 must match the three branches of the `when` inside `HorizontalPager`.
    val pager = rememberPagerState { 3 }
    val scope = rememberCoroutineScope()
    val install = rememberInstallAction()
    // When non-null, this drives the delete dialog. The page's `onDelete` callback sets it and
    // every dialog button clears it.
    var toDelete by remember { mutableStateOf<DownloadEntity?>(null) }
    // Kept here and handed to the top bar actions, so the menu's open state lives in this screen
    // rather than in the actions.
    val menu = remember { mutableStateOf(false) }

    toDelete?.let { entity ->
        var alsoFile by remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.delete(entity.id, alsoFile)
                    toDelete = null
                }) { confirmDeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { dismissLabel() }
            },
            title = { deleteDialogTitle() },
            text = {
                Column {
                    Text(entity.title)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(alsoFile, { alsoFile = it })
                        Text(stringResource(R.string.delete_file_too))
                    }
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { appBarTitle() },
                actions = { DownloadsTopBarActions(onUpdates, menu, vm) },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The selected tab follows `pager.currentPage`, so swiping between pages also moves
            // the tab indicator.
            PrimaryTabRow(selectedTabIndex = pager.currentPage) {
                DownloadsTabs(active, completed, failed, pager, scope)
            }
            // The card shows whenever the first page has entries, even when every entry there is
            // paused.
            if (active.isNotEmpty()) {
                BackgroundDownloadsCard(Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp))
            }
            HorizontalPager(pager, modifier = Modifier.fillMaxSize()) { page ->
                val list = when (page) {
                    0 -> active
                    1 -> completed
                    else -> failed
                }
                // Passing a download here assigns `toDelete`, which opens the confirmation dialog
                // on the next recomposition.
                DownloadsPage(list, onOpenPost, vm, install) { toDelete = it }
            }
        }
    }
}

@Composable
private fun DownloadCard(
    entity: DownloadEntity,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onInstall: () -> Unit,
) {
    // Clicking anywhere on the card outside its buttons calls `onOpen`.
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        onClick = onOpen,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(entity.icon, size = 52.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(entity.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The version label is left out when the version is blank, but the 6 dp
                        // spacer before the extension tag stays either way.
                        if (entity.version.isNotBlank()) {
                            Text("v${entity.version}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        }
                        Spacer(Modifier.width(6.dp))
                        SmallTag(entity.ext.uppercase())
                    }
                    Text(
                        statusText(entity),
                        color = statusColor(entity.status),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Actions depend on state.
                when (entity.status) {
                    // In-progress states get a pause button, PAUSED gets resume, and FAILED or
                    // CANCELLED get retry. Other statuses, such as VERIFYING, COMPLETED and
                    // INSTALLED, get no first button.
                    DownloadStatus.RUNNING, DownloadStatus.QUEUED,
                    DownloadStatus.WAITING_NETWORK, DownloadStatus.RETRYING -> IconButton(onClick = onPause) { pauseButtonIcon() }
                    DownloadStatus.PAUSED -> IconButton(onClick = onResume) { resumeButtonIcon() }
                    DownloadStatus.FAILED, DownloadStatus.CANCELLED -> IconButton(onClick = onRetry) { retryButtonIcon() }
                    else -> Unit
                }
                // This uses the same test as the first page's filter, so cards on that page offer
                // cancel and cards on the other pages offer delete.
                if (entity.status.isActive || entity.status == DownloadStatus.PAUSED) {
                    IconButton(onClick = onCancel) { cancelButtonIcon() }
                } else {
                    IconButton(onClick = onDelete) { deleteButtonIcon() }
                }
            }
            if (entity.status.isActive || entity.status == DownloadStatus.PAUSED) {
                Spacer(Modifier.height(10.dp))
                // The bar shows real progress only when the total size is known and the status is
                // not VERIFYING. For example, a RUNNING download with `totalBytes` 0 shows an
                // indeterminate bar.
                if (entity.totalBytes > 0 && entity.status != DownloadStatus.VERIFYING) {
                    LinearProgressIndicator(
                        progress = { entity.progress },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape))
                }
            }
            // Only COMPLETED shows the install button. INSTALLED cards only show their status text
            // and the delete button.
            if (entity.status == DownloadStatus.COMPLETED) {
                Spacer(Modifier.height(8.dp))
                FilledTonalButton(onClick = onInstall, modifier = Modifier.fillMaxWidth()) {
                    installButtonLabel()
                }
            }
        }
    }
}

@Composable
private fun statusText(e: DownloadEntity): String = when (e.status) {
    // The line is built from optional parts. For example, with progress 0.4, 40 000 of 100 000
    // bytes and `speedBps` 20 000, it reads percent, bytes, total and speed, then an ETA from (100
    // 000 − 40 000) / 20 000 = 3. The percent is truncated by `toInt`, so 0.999 shows as 99%.
    DownloadStatus.RUNNING -> buildString {
        append("${(e.progress * 100).toInt()}%")
        append(" · ${Format.bytes(e.downloadedBytes)}")
        // When the total is unknown, only the downloaded amount appears, and the ETA is skipped as
        // well.
        if (e.totalBytes > 0) append(" / ${Format.bytes(e.totalBytes)}")
        if (e.speedBps > 0) {
            append(" · ${Format.speed(e.speedBps)}")
            if (e.totalBytes > 0) {
                // This is integer division, so any fraction of a unit is dropped before
                // `Format.duration` receives the value.
                val remaining = (e.totalBytes - e.downloadedBytes) / e.speedBps.coerceAtLeast(1)
                append(" · ${stringResource(R.string.eta, Format.duration(remaining))}")
            }
        }
    }
    DownloadStatus.QUEUED -> stringResource(R.string.queued)
    DownloadStatus.PAUSED -> "${stringResource(R.string.paused)} · ${(e.progress * 100).toInt()}%"
    DownloadStatus.WAITING_NETWORK -> stringResource(R.string.waiting_network)
    // The string resource receives two format arguments: the retry count and the fixed number 3.
    DownloadStatus.RETRYING -> stringResource(R.string.retrying_in, e.retryCount, 3)
    DownloadStatus.VERIFYING -> stringResource(R.string.verifying)
    DownloadStatus.COMPLETED -> stringResource(R.string.completed) +
        (if (e.totalBytes > 0) " · ${Format.bytes(e.totalBytes)}" else "")
    DownloadStatus.INSTALLED -> stringResource(R.string.installed)
    DownloadStatus.FAILED -> when {
        // An `error` of exactly "checksum" gets its own message. A "space:" prefix is stripped and
        // the remainder is passed into the message, so "space:120 MB" supplies "120 MB".
        e.error == "checksum" -> stringResource(R.string.checksum_failed)
        e.error?.startsWith("space:") == true ->
            stringResource(R.string.not_enough_space, e.error.removePrefix("space:"))
        else -> stringResource(R.string.failed) + (e.error?.let { ": $it" } ?: "")
    }
    // Cancelled downloads reuse the same string resource as the cancel button and the dialog's
    // dismiss label.
    DownloadStatus.CANCELLED -> stringResource(R.string.cancel)
}

@Composable
private fun statusColor(status: DownloadStatus): Color = when (status) {
    // Both finished states share the brand color. CANCELLED, like the in-progress states, falls
    // into the neutral variant color.
    DownloadStatus.COMPLETED, DownloadStatus.INSTALLED -> Brand.Mod
    DownloadStatus.FAILED -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** One tab's list: a card per download, or the empty message when there is none. */
@Composable
private fun DownloadsPage(
    list: List<DownloadEntity>,
    onOpenPost: (String, String, String) -> Unit,
    vm: DownloadsViewModel,
    install: (Long) -> Unit,
    onDelete: (DownloadEntity) -> Unit,
) {
    // All three pages show the same empty message. The early `return` skips the list entirely.
    if (list.isEmpty()) {
        MessageState(
            icon = AppIcons.download,
            title = stringResource(R.string.no_downloads),
            body = stringResource(R.string.no_downloads_body),
        )
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying items by download id keeps each card's composition tied to its download when the
        // list reorders or entries move between pages.
        items(list, key = { it.id }) { d ->
            DownloadCard(
                entity = d,
                onOpen = OpenPostAction(onOpenPost, d),
                onPause = PauseDownloadAction(vm, d),
                onResume = { vm.resume(d.id) },
                onRetry = { vm.retry(d.id) },
                onCancel = { vm.cancel(d.id) },
                onDelete = { onDelete(d) },
                onInstall = { install(d.id) },
            )
        }
    }
}

@Composable
private fun appBarTitle() = Text(stringResource(R.string.nav_downloads))

@Composable
private fun deleteDialogTitle() = Text(stringResource(R.string.delete))

/**
 * The dialog title and its confirm button both show the delete string.
 */
@Composable
private fun confirmDeleteLabel() = Text(stringResource(R.string.delete))

@Composable
private fun dismissLabel() = Text(stringResource(R.string.cancel))

@Composable
private fun installButtonLabel() = Text(stringResource(R.string.install))

@Composable
private fun pauseButtonIcon() = Icon(AppIcons.pause, stringResource(R.string.pause))

@Composable
private fun resumeButtonIcon() = Icon(Icons.Rounded.PlayArrow, stringResource(R.string.resume))

@Composable
private fun retryButtonIcon() = Icon(Icons.Rounded.Refresh, stringResource(R.string.retry))

@Composable
private fun cancelButtonIcon() = Icon(Icons.Rounded.Close, stringResource(R.string.cancel))

@Composable
private fun deleteButtonIcon() = Icon(Icons.Rounded.Delete, stringResource(R.string.delete))
