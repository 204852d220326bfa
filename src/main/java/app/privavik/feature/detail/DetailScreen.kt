/*
 * Builds the detail page of one app from a DetailViewModel keyed by the post url, collecting its
 * detail, download, tracked-app and favourite flows as Compose state. While loaded data exists,
 * DetailListContent captures that state and the callbacks and hands them to detailLazyListContent,
 * which adds one LazyColumn item per section in page order. Without data, the page shows an error
 * with retry or a loading placeholder. PrimaryAction picks a single button from the download
 * status and the tracked app. DetailScreenSingletons keeps the slot lambdas that the Scaffold and
 * the buttons reuse.
 */
package app.privavik.feature.detail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.privavik.R
import app.privavik.core.database.DownloadEntity
import app.privavik.core.database.DownloadStatus
import app.privavik.core.model.AppDetail
import app.privavik.core.model.DownloadLink
import app.privavik.core.util.Loadable
import app.privavik.data.TrackedApp
import app.privavik.feature.downloads.rememberInstallAction
import app.privavik.ui.components.AppIcon
import app.privavik.ui.components.BadgeTag
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.SectionHeader
import app.privavik.ui.components.SmallTag
import app.privavik.ui.components.container
import app.privavik.ui.components.findActivity
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand
import coil.compose.AsyncImage

/**
 * The page of one app or game. Everything it does outside itself goes through [actions].
 */
@Composable
fun DetailScreen(url: String, title: String, icon: String, actions: DetailActions) {
    // The container feeds the ViewModel factory, the ads layer in the interstitial effect and the
    // installer in the open-app callback.
    val c = container()
    val context = LocalContext.current
    // One ViewModel per post url, so a similar app opened on top keeps its own page.
    val vm = viewModel(key = url) { DetailViewModel(c, url) }
    val state by vm.detail.collectAsState()
    val download by vm.download.collectAsState()
    val tracked by vm.tracked.collectAsState()
    // Unlike the three above, this stays a State object and is not delegated, so the top bar
    // receives it whole and reads the value itself.
    val fav = vm.isFavorite.collectAsState()
    // Success gives its data and Error gives its cached copy, so an error that kept a cached page
    // still yields non-null data here.
    val data = state.dataOrNull
    // Shared by the LazyColumn and the top bar, so the bar sees the same scroll position as the
    // list.
    val listState = rememberLazyListState()
    // Its nestedScrollConnection is attached to the Scaffold below, which is how list scrolling
    // reaches the top bar.
    val scroll = TopAppBarDefaults.pinnedScrollBehavior()
    // Yields the (Long) -> Unit install callback that the list passes to the completed-download
    // button.
    val onInstall = rememberInstallAction()

    // The detail interstitial is offered once per page, after it has loaded; the ads layer decides
    // from the open count whether this open shows one.
    LaunchedEffect(data != null) {
        // The effect restarts whenever the key flips, for example on a reload that passes through
        // Loading. The flag lives on the ViewModel, so it outlasts both those restarts and
        // recomposition, and it limits the offer to once.
        if (data != null && !vm.interstitialHandled) {
            // Set before the activity lookup, so a page where no activity is found still counts as
            // handled and is not offered again.
            vm.interstitialHandled = true
            val n = vm.nextOpenCount()
            // When findActivity returns null, no ad call is made for this page at all.
            context.findActivity()?.let { c.ads.maybeShowDetailInterstitial(it, n) }
        }
    }

    // The nestedScroll modifier sits on the Scaffold, so scroll events from the list inside the
    // content slot pass through it.
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = { DetailTopAppBar(scroll, listState, data, title, actions, vm, context, c, fav) },
        bottomBar = DetailScreenSingletons.bannerAd,
    ) { padding ->
        val s = state
        // Loaded data wins even in the Error state; the error screen shows only with nothing to
        // display.
        when {
            // A fresh DetailListContent is built on each recomposition, so the list always reads
            // the latest download and tracked values. Primary taps go to actions.onCountdown along
            // with the loaded detail.
            data != null -> LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp),
                content = DetailListContent(
                    detail = data,
                    download = download,
                    tracked = tracked,
                    onPrimary = { link -> actions.onCountdown(data, link) },
                    onPause = { id -> vm.pause(id) },
                    onResume = { id -> vm.resume(id) },
                    onInstall = onInstall,
                    onOpenApp = { pkg -> c.installer.launchIntent(pkg)?.let(context::startActivity) },
                    actions = actions,
                    context = context,
                ),
            )
            // state is a delegated property, which cannot be smart-cast, so it is copied into the
            // local s to let this branch read s.kind.
            s is Loadable.Error -> Box(Modifier.padding(padding).fillMaxSize()) {
                // The retry callback comes from loadAction, built from this page's ViewModel.
                ErrorState(kind = s.kind, onRetry = loadAction(vm))
            }
            else -> Column(
                Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The route's icon and title stand in for the header while the page loads.
                if (icon.isNotBlank()) AppIcon(icon, size = 84.dp)
                // A blank route title leaves only the icon and the spinner, with no empty padded
                // text.
                if (title.isNotBlank()) {
                    Text(
                        title,
                        Modifier.padding(16.dp),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
                // The spinner is always shown in this branch, even when neither the icon nor the
                // title is present.
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Each lambda is created once and reused, so callers get the same instance on every recomposition.
 */
internal object DetailScreenSingletons {
  /**
   * Each of these is read by name as slot content. For example, bannerAd is the Scaffold's
   * bottomBar and pauseIcon is the content of the pause button.
   */
  internal val backIcon: @Composable () -> Unit = { DetailBackIcon() }

  internal val shareIcon: @Composable () -> Unit = { DetailShareIcon() }

  internal val bannerAd: @Composable () -> Unit = { DetailBannerAd() }

  /**
   * The RowScope receiver means this content runs inside a Row-based slot.
   */
  internal val googlePlayLabel: @Composable RowScope.() -> Unit = { DetailGooglePlayLabel() }

  /**
   * Content for the FilledTonalIconButton shown beside a running download's progress.
   */
  internal val pauseIcon: @Composable () -> Unit = { DetailPauseIcon() }

  /**
   * Button's content slot has a RowScope receiver, which is why this label and the two after it
   * carry that type.
   */
  internal val installLabel: @Composable RowScope.() -> Unit = { DetailInstallLabel() }

  /**
   * Content of the open button for an installed app.
   */
  internal val openLabel: @Composable RowScope.() -> Unit = { DetailOpenLabel() }

  /**
   * Content of the fallback download button, which is disabled when the post has no links.
   */
  internal val downloadLabel: @Composable RowScope.() -> Unit = { DetailDownloadLabel() }
}

/**
 * The list of the page, top to bottom. Every section is one item, which emits nothing when the
 * page has nothing for it.
 */
internal fun detailLazyListContent(
    detail: AppDetail,
    download: DownloadEntity?,
    tracked: TrackedApp?,
    onPrimary: (DownloadLink) -> Unit,
    onPause: (Long) -> Unit,
    onResume: (Long) -> Unit,
    onInstall: (Long) -> Unit,
    onOpenApp: (String) -> Unit,
    actions: DetailActions,
    context: Context,
    scope: LazyListScope,
) {
    // The item order here sets the page order. The helper object is built and then called with
    // this item's scope as its argument.
    scope.item { HeaderItem(detail)(this) }
    scope.item {
        PrimaryActionItem(detail, download, tracked, onPrimary, onPause, onResume, onInstall, onOpenApp, actions)(this)
    }
    scope.item { PlayStoreButton(detail, context)(this) }
    // Called directly with the screenshot callback; it emits nothing when the post has no
    // screenshots.
    scope.item { DetailScreenshots(detail, actions.onScreenshots) }
    // with puts the item object in scope, so its LazyItemScope.invoke extension can run with this
    // item scope as receiver.
    scope.item { with(DetailAboutItem(detail)) { invoke() } }
    scope.item { with(DetailModInfoItem(detail)) { invoke() } }
    scope.item { with(DetailFaqItem(detail)) { invoke() } }
    scope.item { with(DetailRatingItem(detail)) { invoke() } }
    scope.item { with(DetailAdItem(detail)) { invoke() } }
    // The link list gets the same onPrimary as the main button, so tapping a link also goes
    // through the countdown action.
    scope.item { DownloadLinksSection(detail, onPrimary)(this) }
    scope.item { SimilarSection(detail, actions)(this) }
}

/** Icon, name, headline and category, then the badges and ABI tags, then the specs. */
@Composable
internal fun Header(detail: AppDetail) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the same 84 dp size as the loading placeholder's icon.
            AppIcon(detail.icon, size = 84.dp)
            Spacer(Modifier.width(16.dp))
            // The weight gives the text column all the width left after the icon, so a long name
            // wraps and is cut to three lines.
            Column(Modifier.weight(1f)) {
                Text(
                    detail.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (detail.headline.isNotBlank()) {
                    Text(
                        detail.headline,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (detail.category.isNotBlank()) {
                    Text(
                        detail.category,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // The row is added only when there is at least one tag. Horizontal scrolling lets a long
        // run of tags overflow sideways instead of wrapping.
        if (detail.badges.isNotEmpty() || detail.abis.isNotEmpty()) {
            Row(
                Modifier.padding(top = 12.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Badges come first, then the ABI tags, all spaced 6 dp apart.
                detail.badges.forEach { BadgeTag(it) }
                detail.abis.forEach { SmallTag(it) }
            }
        }
        // Version, size, update date and Android version, each only when the page has it.
        val specs = listOf(
            R.string.version to detail.version,
            R.string.size to detail.size,
            R.string.updated to detail.updated,
            R.string.android to detail.androidVersion,
        ).filter { it.second.isNotBlank() }
        // Filtering drops blank entries first, so with, say, only version and size present, the
        // row holds two columns that each take half the width.
        if (specs.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                specs.forEach { (label, value) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Each value is kept to one ellipsized line, so a long value cannot make
                        // its column taller than the others.
                        Text(
                            value,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            stringResource(label),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // The site's other spec rows (those without a role), label then value.
        detail.specs.filter { it.key.isBlank() }.forEach { spec ->
            Row(Modifier.padding(top = 6.dp)) {
                // The fixed 120 dp label width lines up the values of every row into one column.
                Text(
                    spec.label,
                    Modifier.width(120.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(spec.value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The main button under the header, following this post's download and its tracked app: a
 * running download shows its progress with pause, a paused one resume, a finished one install,
 * a tracked app with a newer version on the site update, an installed one open, anything else
 * download (the first link).
 */
@Composable
internal fun PrimaryAction(
    detail: AppDetail,
    download: DownloadEntity?,
    tracked: TrackedApp?,
    onPrimary: (DownloadLink) -> Unit,
    onPause: (Long) -> Unit,
    onResume: (Long) -> Unit,
    onInstall: (Long) -> Unit,
    onOpenApp: (String) -> Unit,
    onDownloads: () -> Unit,
) {
    // The first download link serves both the update button and the fallback download button.
    val first = detail.downloads.firstOrNull()
    val status = download?.status
    // The tracked app's package name wins; the download's is the fallback. When both are null, the
    // open branch cannot match.
    val pkg = tracked?.entity?.packageName ?: download?.packageName
    val buttonModifier = Modifier.fillMaxWidth().height(52.dp)
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        when {
            // The first matching branch wins. For example, a completed download for a tracked app
            // with an update shows install, not update. The download != null check lets
            // download.id be used without a null check.
            download != null && status?.isActive == true -> Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Queued, waiting and verifying show words; any other active status shows a
                    // truncated percent, so a progress of 0.429 reads "42%".
                    Text(
                        when (status) {
                            DownloadStatus.QUEUED -> stringResource(R.string.queued)
                            DownloadStatus.WAITING_NETWORK -> stringResource(R.string.waiting_network)
                            DownloadStatus.VERIFYING -> stringResource(R.string.verifying)
                            else -> "${(download.progress * 100).toInt()}%"
                        },
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A determinate bar needs a known total and a status other than verifying.
                    // Otherwise the indeterminate bar is shown.
                    if (download.totalBytes > 0 && status != DownloadStatus.VERIFYING) {
                        LinearProgressIndicator(
                            progress = { download.progress },
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Passes the download's id so the ViewModel pauses that one record.
                FilledTonalIconButton(onClick = { onPause(download.id) }, content = DetailScreenSingletons.pauseIcon)
            }
            // A paused download offers only resume, ahead of any update or open state.
            download != null && status == DownloadStatus.PAUSED ->
                Button(onClick = { onResume(download.id) }, modifier = buttonModifier, shape = shape) {
                    Text(stringResource(R.string.resume), style = MaterialTheme.typography.titleMedium)
                }
            // A finished download hands its id to the install action.
            download != null && status == DownloadStatus.COMPLETED ->
                Button(
                    onClick = { onInstall(download.id) },
                    modifier = buttonModifier,
                    shape = shape,
                    content = DetailScreenSingletons.installLabel,
                )
            // Update needs a link to start from; without one, this case falls through to the later
            // branches.
            tracked?.hasUpdate == true && first != null ->
                Button(onClick = { onPrimary(first) }, modifier = buttonModifier, shape = shape) {
                    Text(stringResource(R.string.update), style = MaterialTheme.typography.titleMedium)
                }
            // Open appears when the tracked app reports it installed or the download reached
            // INSTALLED, and there is a package name to launch.
            pkg != null && (tracked?.isInstalled == true || status == DownloadStatus.INSTALLED) ->
                Button(
                    onClick = { onOpenApp(pkg) },
                    modifier = buttonModifier,
                    shape = shape,
                    content = DetailScreenSingletons.openLabel,
                )
            else ->
                Button(
                    onClick = { first?.let(onPrimary) },
                    enabled = first != null,
                    modifier = buttonModifier,
                    shape = shape,
                    content = DetailScreenSingletons.downloadLabel,
                )
        }
        // Once this post has a download record, the downloads list is one tap away.
        if (download != null) {
            // onDownloads is the only callback here that takes no argument.
            TextButton(onClick = onDownloads, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.view_downloads))
            }
        }
    }
}

/** Screenshot thumbnails; a tap opens the full images at that one. */
@Composable
private fun DetailScreenshots(detail: AppDetail, onScreenshots: (List<String>, Int) -> Unit) {
    // An empty screenshot list emits neither the section header nor the row.
    if (detail.screenshots.isNotEmpty()) {
        SectionHeader(stringResource(R.string.screenshots))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The tap passes every full-size image plus this thumbnail's index, so tapping the
            // third thumbnail opens the full list at index 2.
            itemsIndexed(detail.screenshots) { index, shot ->
                AsyncImage(
                    model = shot.thumb,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .height(200.dp)
                        .aspectRatio(9f / 16f)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { onScreenshots(detail.screenshots.map { it.full }, index) },
                )
            }
        }
    }
}

/** The mod info card's text under its heading. */
@Composable
internal fun DetailModInfoCardContent(d: AppDetail) {
    // Emitted inside the tinted card built by DetailModInfoItem.
    Column(Modifier.padding(16.dp)) {
        Text(
            stringResource(R.string.mod_features),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = Brand.Mod,
        )
        Spacer(Modifier.height(6.dp))
        Text(d.modInfoText, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Text cut to [maxLines] with a toggle, shown only when the text is longer. */
@Composable
internal fun ExpandableText(text: AnnotatedString, maxLines: Int) {
    // Both flags are saveable, so the expanded state and the toggle survive configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var overflows by rememberSaveable { mutableStateOf(false) }
    Column {
        // overflows is updated only while collapsed. Expanded text never overflows, and updating
        // it then would hide the "show less" button.
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        // Text that fits within maxLines never gets a toggle.
        if (overflows) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.show_less else R.string.show_more))
            }
        }
    }
}

/** One download file: its title, type and size, and its note. */
@Composable
internal fun DownloadLinkCard(link: DownloadLink, onClick: () -> Unit) {
    // The whole card is the tap target for this link.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The null description leaves the spoken label to the title text beside the icon.
            Icon(AppIcons.download, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    link.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example "APK · 40 MB"; a blank size leaves just the type.
                Text(
                    listOf(link.ext.uppercase(), link.size).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank note adds no line, so the card stays two lines tall.
                if (link.note.isNotBlank()) {
                    Text(
                        link.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** A question that opens its answer on tap. */
@Composable
internal fun FaqItem(question: String, answer: String) {
    // Keying on the question resets the open state when a different question lands in this slot.
    var open by rememberSaveable(question) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(question, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
        }
        // A blank answer still flips the arrow but shows no text.
        if (open && answer.isNotBlank()) {
            Text(
                answer,
                Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The site's rating: percent, likes and dislikes, and the vote count. */
@Composable
internal fun Rating(d: AppDetail) {
    // Always emits the header and row; deciding whether a post shows a rating is left to the
    // caller.
    SectionHeader(stringResource(R.string.rating))
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${d.ratingPercent}%",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // The bar value is clamped to 0..1, so 130 fills the bar and -5 empties it, while the
            // text above still shows the raw number.
            LinearProgressIndicator(
                progress = { d.ratingPercent.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.ThumbUp, null, Modifier.size(16.dp), tint = Brand.Mod)
                Text(" ${d.likes}", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(12.dp))
                Icon(Icons.Filled.ThumbDown, null, Modifier.size(16.dp), tint = Brand.Danger)
                Text(" ${d.dislikes}", style = MaterialTheme.typography.labelMedium)
                // The weighted spacer pushes the vote count to the far end of the row.
                Spacer(Modifier.weight(1f))
                // The count is passed as a format argument to the votes string resource.
                Text(
                    stringResource(R.string.votes, d.votes),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
