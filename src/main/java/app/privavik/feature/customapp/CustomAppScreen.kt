/*
 * Shows the detail page for one custom app, picked by id. The app is first taken from the
 * backend's in-memory list and then replaced by the fetched detail. From that state,
 * CustomAppScreen shows one of three bodies: the item list, a not-found message or a spinner. The
 * list is built from small composables that each read a CustomApp, and navigation, downloads and
 * screenshots are handed back through the callback parameters. InfoCard is a titled text card kept
 * apart from that flow.
 */
package app.privavik.feature.customapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.backend.CustomApp
import app.privavik.ui.components.AppIcon
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.SmallTag
import app.privavik.ui.components.container
import app.privavik.ui.components.findActivity
import app.privavik.ui.theme.AppIcons
import coil.compose.AsyncImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomAppScreen(
    id: Long,
    onBack: () -> Unit,
    onDownload: (CustomDownload) -> Unit,
    onScreenshots: (List<String>, Int) -> Unit,
    onDownloads: () -> Unit,
) {
    val container = container()
    // Show the cached app right away while the fresh detail loads, then offer
    // the detail interstitial.
    val cached = remember(id) { container.backend.customApps.value.firstOrNull { it.id == id } }
    // Keyed on id, so moving to another id resets the state to that id's cached row, which may be
    // null, instead of keeping the previous app.
    val app = remember(id) { mutableStateOf(cached) }
    // Becomes true only when neither the cache nor the fetch produced an app; an empty cache with
    // a slow fetch stays on the spinner.
    val failed = remember { mutableStateOf(false) }
    val adContext = LocalContext.current
    LaunchedEffect(id) {
        // The let returns Unit after a successful fetch and null when appDetail returned null, so
        // the check below sees null only for a failed fetch. For example, a cached row plus a null
        // fetch keeps the cached app and leaves failed false.
        container.backend.appDetail(id)?.let { app.value = it }.also {
            if (it == null && app.value == null) failed.value = true
        }
        // The interstitial is offered only after the detail fetch finishes, and only when the
        // context resolves to an activity. The open count is the one the detail page counts.
        adContext.findActivity()?.let {
            // The opens counter is bumped only when an activity is found, and its new value is
            // passed straight in.
            container.ads.maybeShowDetailInterstitial(it, container.settings.incrementDetailOpens())
        }
    }
    // Existing download for this app's post, if any.
    val posts = remember(id) { container.downloads.observeForPost(CustomApp.postUrlFor(id)) }
    // Null here means no emission has arrived yet, as well as no existing download.
    val existing = posts.collectAsState(initial = null)

    Scaffold(
        topBar = { TopAppBar(title = { CustomAppTitle(app) }, navigationIcon = { BackNavigationIcon(onBack) }) },
    ) { pad ->
        val a = app.value
        // A present app wins over the failed flag, so a cached row is still shown when the fetch
        // fails.
        if (a != null) {
            LazyColumn(
                Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Banner and screenshot items are left out entirely when empty, rather than drawn
                // as blank space.
                if (a.banner.isNotBlank()) {
                    item { AppBanner(a) }
                }
                item { AppHeader(a) }
                item {
                    DownloadActions(
                        a, onDownload = onDownload, onDownloads = onDownloads, existing = existing,
                    )
                }
                if (a.screenshots.isNotEmpty()) {
                    item { ScreenshotRow(a, onScreenshots) }
                }
                // The item helper is built for this id and then run with the lazy item scope as
                // its receiver.
                item { NativeAdItem(id)(this) }
                // Text sections appear only when their text has something other than whitespace.
                if (a.modInfo.isNotBlank()) item { ModFeaturesItem(a)(this) }
                if (a.description.isNotBlank()) item { AboutItem(a)(this) }
            }
        } else if (failed.value) {
            // No cached row and the backend returned nothing — show "not found"
            // instead of spinning forever.
            Box(Modifier.padding(pad), contentAlignment = Alignment.TopStart) {
                MessageState(AppIcons.apps, stringResource(R.string.not_found))
            }
        } else {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
internal fun InfoCard(title: String, body: String) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                body,
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun CustomAppTitle(app: MutableState<CustomApp?>) {
    // While the app is still null the bar shows an empty title; long titles are cut to one line
    // with an ellipsis.
    Text(app.value?.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(AppIcons.back, stringResource(R.string.back)) }
}

@Composable
private fun AppBanner(app: CustomApp) {
    AsyncImage(
        model = app.banner,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .aspectRatio(2.4f)
            .clip(RoundedCornerShape(20.dp)),
    )
}

/** Icon, title, version and category, and the app's badges. */
@Composable
private fun AppHeader(app: CustomApp) {
    Row(Modifier.padding(16.dp)) {
        AppIcon(app.icon, 72.dp)
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(app.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining, so version "1.2" with a blank category gives
            // "1.2", and two blanks give an empty line that is not drawn.
            val line = listOf(app.version, app.category).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotEmpty()) {
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            if (app.badges.isNotEmpty()) {
                // Badges sit in one row with no wrapping, one tag per entry in list order.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { app.badges.forEach { SmallTag(it) } }
            }
        }
    }
}
