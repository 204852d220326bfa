/*
 * Shows the download page for one file: a countdown ring while the download unlocks, then a start
 * button, and a confirmation once the download has begun. CountdownViewModel supplies all changing
 * state through its state flow: remaining and total seconds, ready, starting, timerDone, fetched
 * info, error, message and startedId. The screen only reads that state and calls back into the
 * model with start, retry and skip. Starting and skipping both go through the ad service first,
 * and the model's action runs from the ad's callback. Once startedId is set, the countdown and
 * buttons give way to the Started panel and a notification permission request.
 */
package app.privavik.feature.countdown

import android.content.Context
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.core.model.CdnInfo
import app.privavik.core.ui.ErrorView
import app.privavik.ui.components.AppIcon
import app.privavik.ui.components.BannerAd
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.NativeAdCard
import app.privavik.ui.components.SmallTag
import app.privavik.ui.components.container
import app.privavik.ui.components.findActivity
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.hasNotificationPermission
import app.privavik.ui.components.rememberNotificationPermissionRequest
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand
import app.privavik.ui.theme.MonoStyle
import kotlinx.coroutines.delay

/**
 * The waiting room: counts down, then lets the user start the download.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountdownScreen(
    viewModel: CountdownViewModel,
    onBack: () -> Unit,
    onStarted: (Long) -> Unit,
) {
    val st by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Keyed on startedId, so onStarted runs once for each new id and not on every recomposition; a
    // null id does nothing.
    LaunchedEffect(st.startedId) {
        st.startedId?.let { id ->
            onStarted(id)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.download_apk)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(AppIcons.back, stringResource(R.string.close)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // With no message, the generic prepare text shows. The same message is also passed to
            // ErrorView below.
            Text(st.message ?: stringResource(R.string.preparing_download), textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))

            when {
                st.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch is only reached when error is non-null. Retry calls fetch
                    // instead of start.
                    ErrorView(kind = st.error!!, message = st.message, onRetry = viewModel::fetch)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onBack) { Text("← " + stringResource(R.string.back)) }
                }
                else -> {
                    // total is raised to at least 1 so a zero total cannot divide by zero. For
                    // example, total 10 and remaining 4 gives a progress of 0.6.
                    LinearProgressIndicator(
                        progress = {
                            val total = st.total.coerceAtLeast(1)
                            (total - st.remaining).toFloat() / total
                        },
                        modifier = Modifier.fillMaxWidth(0.8f),
                    )
                    Spacer(Modifier.height(32.dp))
                    // Enabled only when ready, which means the timer is done and the link info has
                    // arrived.
                    Button(
                        onClick = { startDownload(viewModel, context) },
                        enabled = st.ready,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) {
                        // While starting, a spinner replaces the icon and label.
                        if (st.starting) {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(AppIcons.download, null)
                            Spacer(Modifier.width(8.dp))
                            // The order matters: an unfinished timer is reported before a missing
                            // link.
                            val label = when {
                                !st.timerDone -> stringResource(R.string.please_wait)
                                st.info == null -> stringResource(R.string.getting_link)
                                else -> stringResource(R.string.start_download)
                            }
                            Text(label, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The arguments seed the header straight away, so title, icon, version and size appear before the
 * model has fetched anything.
 */
@Composable
fun CountdownScreen(
    postUrl: String, cdnUrl: String, title: String, icon: String, version: String,
    size: String, fileTitle: String,
    onBack: () -> Unit,
    onOpenDownloads: () -> Unit,
) {
    val container = container()
    // The key makes each cdnUrl get its own model within the current owner. The factory runs only
    // when no model exists for that key, so new title or icon arguments for the same cdnUrl never
    // reach an existing model.
    val model: CountdownViewModel = viewModel(
        key = "cd-$cdnUrl",
        factory = viewModelFactory {
            initializer { CountdownViewModel(container, postUrl, cdnUrl, title, icon, version) }
        },
    )
    val ui by model.state.collectAsState()
    val context = LocalContext.current

    val askNotif = rememberNotificationPermissionRequest()
    // Re-runs whenever startedId changes. The permission prompt fires only after a download has
    // started and only if notifications are not yet allowed. The 600 ms delay lets the Started
    // panel appear first; a further change to startedId during the delay cancels the pending
    // prompt.
    LaunchedEffect(ui.startedId) {
        if (ui.startedId != null && !hasNotificationPermission(context)) {
            delay(600)
            askNotif()
        }
    }
    val snackbar = LocalSnackbar.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.download_apk)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
            )
        },
        bottomBar = { BannerAd() },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            // A non-blank icon argument always wins; otherwise the fetched icon is used, which
            // stays null until info loads.
            AppIcon(icon.ifBlank { ui.info?.icon }, size = 84.dp)
            Spacer(Modifier.height(12.dp))
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Fetched values replace the arguments only when info exists; a blank fetched version
            // does not fall back to the argument, because ?: reacts only to null. Example: version
            // "1.2" and size "40 MB" give "v1.2 · 40 MB"; an empty size gives just "v1.2", and
            // both empty hide the line.
            val meta = listOfNotNull(
                (ui.info?.version ?: version).takeIf { it.isNotBlank() }?.let { "v$it" },
                (ui.info?.size ?: size).takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (fileTitle.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(fileTitle, style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(Modifier.height(24.dp))

            // After a start is recorded, the ring, the buttons and the error view are no longer
            // shown.
            when {
                ui.startedId != null -> Started(onOpenDownloads, ui.message)
                else -> {
                    // loadingInfo is true only while neither info nor an error has arrived. The
                    // ring therefore shows a spinner instead of the check mark when the timer ends
                    // before info does.
                    CountdownRing(ui.remaining, ui.total, ui.ready, ui.info == null && ui.error == null)
                    Spacer(Modifier.height(20.dp))
                    // The full error view replaces the button only when no info has loaded. If
                    // info is already present, a later error leaves the normal controls in place.
                    if (ui.error != null && ui.info == null) {
                        ErrorState(ui.error!!, model::fetch, Modifier.height(260.dp))
                    } else {
                        // The button is clickable only when the model reports ready and no start
                        // is in flight, so repeated taps cannot queue a second start.
                        Button(
                            onClick = {
                                fun doStart() {
                                    val act = context.findActivity()
                                    // With an activity, the download starts only from the
                                    // interstitial's completion callback. Without one, no ad is
                                    // shown and the download starts directly.
                                    if (act != null) container.ads.showInterstitial(act) { startDownload(model, context) }
                                    else startDownload(model, context)
                                }
                                doStart()
                            },
                            enabled = ui.ready && !ui.starting,
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                        ) {
                            // starting is checked before ready, so the in-flight label shows even
                            // though ready stays true.
                            when {
                                ui.starting -> { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text(stringResource(R.string.please_wait)) }
                                ui.ready -> { Icon(Icons.Filled.Download, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.start_download)) }
                                else -> Text(stringResource(R.string.preparing_download))
                            }
                        }
                        // The skip offer disappears once the timer is done. model.skip runs only
                        // when the rewarded callback reports true, and a tap does nothing when no
                        // activity can be found.
                        if (!ui.timerDone && container.ads.rewardedEnabled) {
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = {
                                    val act = context.findActivity()
                                    if (act != null) container.ads.showRewarded(act) { rewarded -> if (rewarded) model.skip() }
                                },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                            ) {
                                Icon(Icons.Filled.PlayCircle, null)
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.skip_with_ad))
                            }
                        }
                        // This is the inline message for the pre-start state; after a start, the
                        // same message is shown inside Started instead.
                        ui.message?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(it, style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Tagging by cdnUrl gives each download page its own ad card slot.
            NativeAdCard(slot = "countdown-$cdnUrl")

            // File details appear only after info has loaded.
            ui.info?.let { FileInfo(it) }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * progress is the elapsed fraction: remaining 3 of total 10 gives 1 − 0.3 = 0.7, a 252° arc. A
 * total of 0 gives a full ring, so an absent countdown never shows as empty. The 950 ms tween
 * smooths the one-second steps into a continuous sweep.
 */
@Composable
private fun CountdownRing(remaining: Int, total: Int, ready: Boolean, loadingInfo: Boolean) {
    val progress by animateFloatAsState(
        targetValue = if (total > 0) 1f - remaining.toFloat() / total else 1f,
        animationSpec = tween(950), label = "ring",
    )
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val sweep = if (ready) Brand.Mod else MaterialTheme.colorScheme.primary
    Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val sw = 12.dp.toPx()
            // The full-circle track is drawn first so the progress arc paints over it. The arc
            // starts at −90°, which is twelve o'clock, and grows clockwise.
            drawArc(track, 0f, 360f, false, style = Stroke(sw, cap = StrokeCap.Round))
            drawArc(sweep, -90f, 360f * progress, false, style = Stroke(sw, cap = StrokeCap.Round))
        }
        // The target is a Boolean, so the content transition fires only when the count reaches
        // zero, not on every tick.
        AnimatedContent(targetState = remaining > 0, label = "center") { counting ->
            if (counting)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(remaining.toString(), style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.please_wait), style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            else if (loadingInfo) CircularProgressIndicator()
            else Icon(Icons.Filled.CheckCircle, null, Modifier.size(64.dp), tint = Brand.Mod)
        }
    }
}

/**
 * Shown once a download has started; message carries any warning the model reported along with the
 * start.
 */
@Composable
private fun Started(onOpenDownloads: () -> Unit, message: String?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(72.dp), tint = Brand.Mod)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.download_started), style = MaterialTheme.typography.titleMedium)
        message?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onOpenDownloads, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Icon(Icons.Filled.Folder, null); Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.view_downloads))
        }
    }
}

/**
 * Lists the fetched file details and adds warnings when this device may not run the file. Optional
 * fields are skipped when null or blank.
 */
@Composable
private fun FileInfo(info: CdnInfo) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.shapes.large)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InfoLine(stringResource(R.string.file), info.fileName)
        if (info.size.isNotBlank()) InfoLine(stringResource(R.string.size), info.size)
        info.packageName?.let { InfoLine(stringResource(R.string.package_name), it) }
        info.minSdk?.let { InfoLine(stringResource(R.string.min_sdk), "API $it") }
        if (info.abis.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ABI", modifier = Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                info.abis.forEach { SmallTag(it, modifier = Modifier.padding(end = 4.dp)) }
            }
            // The file counts as compatible if any ABI the device supports appears in its list.
            // Example: a device with arm64-v8a and armeabi-v7a and a file listing only x86_64
            // shows the warning.
            val supported = Build.SUPPORTED_ABIS.any { it in info.abis }
            if (!supported)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Warning, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.abi_warning, info.abis.joinToString()),
                        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
                }
        }
        // Reuses the abi_warning text with "Android API N" as its argument. Example: minSdk 34 on
        // a device running API 33 shows it.
        if (info.minSdk != null && Build.VERSION.SDK_INT < info.minSdk)
            Text(stringResource(R.string.abi_warning, "Android API ${info.minSdk}"),
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
        info.sha256?.let {
            Column {
                Text(stringResource(R.string.sha256), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(it, style = MonoStyle)
            }
        }
    }
}

/**
 * The fixed 110 dp label column matches the ABI row's label so values line up. weight(1f) lets
 * long values such as file names wrap within the remaining width.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}

private fun startDownload(model: CountdownViewModel, context: Context) {
    model.start(
        spaceMsg = { context.getString(R.string.not_enough_space, it) },
        wifiMsg = context.getString(R.string.wifi_only_blocked),
    )
}
