/*
 * Builds the home feed screen in Compose. HomeScreen gets a HomeViewModel from a factory wired to
 * container() dependencies, collects its Loadable state and the backend's custom app list, and
 * hosts them in a Scaffold with a pinned top bar and pull-to-refresh. The current page, the
 * backend apps mapped to AppItem, the state and the view model go to HomePullRefreshContent.
 * HomeContent lays out a LazyColumn of search pill, quick links, optional picks, sections and ad
 * slots at fixed section positions. HomeSectionView picks a layout for each section type, and
 * FeaturedCarousel runs a looping auto-scrolling pager.
 */
package app.privavik.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.privavik.R
import app.privavik.core.model.AppItem
import app.privavik.core.model.Badge
import app.privavik.core.model.HomePage
import app.privavik.core.model.HomeSection
import app.privavik.core.model.SectionType
import app.privavik.core.util.Loadable
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.FeatureCard
import app.privavik.ui.components.IconTile
import app.privavik.ui.components.OfflineBanner
import app.privavik.ui.components.SectionHeader
import app.privavik.ui.components.ShimmerBox
import app.privavik.ui.components.ShimmerList
import app.privavik.ui.components.container
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

@Composable
fun HomeScreen(actions: HomeActions) {
    // The factory lambda captures deps, and the viewModel helper runs the initializer only when no
    // HomeViewModel exists yet in the current ViewModelStore.
    val deps = container()
    val vm: HomeViewModel = viewModel(
        factory = viewModelFactory {
            // The flow builder defers calling contentLanguageFlow() until the ViewModel collects it, and each
            // new collection calls contentLanguageFlow() again.
            initializer { HomeViewModel(deps.site, flow { emitAll(deps.contentLanguageFlow()) }) }
        },
    )
    // Recomposes the screen on every new Loadable value the view model publishes.
    val state by vm.state.collectAsState()
    // The pinned behavior keeps the bar in place, and its nestedScrollConnection is attached to
    // the Scaffold below so the bar reacts to content scrolling.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    val backend = container().backend
    val customApps by backend.customApps.collectAsState()
    // Keyed on Unit, so refreshApps runs once each time this composable enters composition, not on
    // every recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { backend.refreshApps() }
    // Recomputed only when the customApps value changes. Each badge string is trimmed and
    // uppercased before Badge.valueOf. For example, " hot " becomes "HOT" and is kept only if
    // Badge has an entry with exactly that name. valueOf throws for unknown names, runCatching
    // turns that into null, and mapNotNull drops it.
    val backendPicks = remember(customApps) {
        customApps.map { item ->
            AppItem(
                item.postUrl,
                item.title,
                item.icon,
                item.version,
                item.category,
                item.badges.mapNotNull { b -> runCatching { Badge.valueOf(b.trim().uppercase()) }.getOrNull() },
            )
        }
    }

    // WindowInsets(0) stops the Scaffold from adding system-bar insets to the content padding, so
    // padding below reflects only the Scaffold's own layout.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { BrandTitle() },
                actions = { with(HomeTopBarContent(actions)) { Content() } },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        val page = state.dataOrNull
        // Padding from the Scaffold keeps the column clear of the top bar.
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The banner is marked offline only when the latest load ended in Loadable.Error while
            // dataOrNull still yields a page, so a failure with no page to show does not count.
            OfflineBanner(
                offline = state is Loadable.Error && page != null,
            )
            // The spinner shows only for a Success state whose refreshing flag is true; every
            // other state reports false. Pulling calls vm.load.
            PullToRefreshBox(
                isRefreshing = (state as? Loadable.Success)?.refreshing == true,
                onRefresh = vm::load,
                modifier = Modifier.fillMaxSize(),
            ) {
                with(HomePullRefreshContent(page, actions, backendPicks, state, vm)) { Content() }
            }
        }
    }
}

/**
 * Shows the logo and the app name in upper case. String.uppercase() uses the root locale, so the
 * result does not depend on the device language.
 */
@Composable
private fun BrandTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            stringResource(R.string.app_name).uppercase(),
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/** Search pill that opens the search screen when tapped. */
@Composable
internal fun SearchPill(onClick: () -> Unit) {
    // Because padding comes before height, the visible pill is 50dp tall and the clickable Surface
    // sits inside 4dp vertical and 16dp horizontal margins, about 58dp in total height.
    Surface(
        onClick = onClick,
        shape = androidx.compose.foundation.shape.CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .height(50.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 20.dp),
        ) {
            // The content description is null because the hint text next to the icon already
            // describes the control.
            Icon(AppIcons.search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.search_hint),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Row of quick-link tiles. */
@Composable
internal fun QuickLinks(actions: HomeActions) {
    // Each tile takes weight 1f, so the four share the remaining width equally. On a 360dp screen:
    // 360 − 32 padding − 3×8 gaps = 304, which gives 76dp per tile.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IconTile(AppIcons.category, stringResource(R.string.categories), actions.onCategories, Modifier.weight(1f))
        IconTile(AppIcons.library, stringResource(R.string.collections), actions.onCollections, Modifier.weight(1f), accent = MaterialTheme.colorScheme.secondary)
        IconTile(Icons.Filled.Favorite, stringResource(R.string.favorites), actions.onFavorites, Modifier.weight(1f), accent = Brand.Danger)
        IconTile(AppIcons.update, stringResource(R.string.updates), actions.onUpdates, Modifier.weight(1f))
    }
}

/**
 * Renders a loaded page as one LazyColumn. NEWS sections are filtered out once per page instance,
 * and every following index refers to that filtered list.
 */
@Composable
internal fun HomeContent(
    page: HomePage,
    actions: HomeActions,
    backendPicks: List<AppItem> = emptyList(),
) {
    // Strip the "News" section from the Home feed.
    val sections = remember(page) { page.sections.filterNot { s -> s.type == SectionType.NEWS } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Fixed keys keep item state and scroll position stable across recompositions, and
        // contentType lets the list reuse compositions of the same kind.
        item(key = "search", contentType = "search", content = SearchPillItem(actions))
        item(key = "quick", contentType = "quick", content = QuickLinksItem(actions))

        // Backend picks row, shown only when there are picks.
        if (backendPicks.isNotEmpty()) {
            // The picks row is added only when the mapped backend list is non-empty, so an empty
            // list adds no item at all.
            item(key = "picks", contentType = "picks", content = PicksItem(backendPicks, actions))
        }

        // Interleave inline ad slots between sections.
        sections.forEachIndexed { idx, section ->
            when {
                // Popular sections are expanded into a header plus one lazy item per app instead
                // of a single nested row, so those apps scroll vertically with the feed.
                section.type == SectionType.POPULAR_GAMES || section.type == SectionType.POPULAR_APPS -> {
                    item(key = "head-$idx", contentType = "header", content = SectionHeaderItem(section, actions))
                    val popItems = section.apps.take(10)  // Limit to 10 items
                    // Lazy keys must be unique across the whole column. The idx prefix keeps the
                    // same app URL apart when it appears in two popular sections. Each row gets
                    // the full popItems list and its own index.
                    itemsIndexed(popItems, key = { _, a -> "pop-$idx-${a.url}" }) { i, _ ->
                        with(PopularRowItem(popItems, actions)) { Content(i) }
                    }
                    // Adds a 16dp gap after the popular list, which the other section types do not
                    // get here.
                    item(key = "gap-$idx", contentType = "gap") {
                        Spacer(Modifier.height(16.dp))
                    }
                }
                else -> {
                    // Keys combine position and type. The section type also serves as contentType,
                    // so sections of the same kind share composition reuse.
                    item(key = "sec-$idx-${section.type}", contentType = section.type, content = HomeSectionItem(section, actions))
                }
            }
            // Ad slots follow the second and fifth kept sections. With two to four sections only
            // one ad appears, and with fewer than two there is none.
            if (idx == 1 || idx == 4) {
                item(key = "ad-$idx", contentType = "ad") { with(HomeContentAdItem(idx)) { Content() } }
            }
        }
    }
}

/**
 * Picks a layout by section type. The three listed types get dedicated layouts, and every other
 * type falls back to a horizontal app tile row.
 */
@Composable
internal fun HomeSectionView(section: HomeSection, actions: HomeActions) {
    when (section.type) {
        SectionType.FEATURED -> FeaturedCarousel(section, actions)
        SectionType.USEFUL_APPS -> {
            SectionHeader(section.title)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are addressed by index, with the app URL as key. The value UsefulCardItem
                // returns is invoked with the item scope and that index.
                items(section.apps.size, key = { section.apps[it].url }) { UsefulCardItem(section.apps, actions)(this, it) }
            }
        }
        SectionType.COLLECTIONS -> {
            // Tapping the collections header goes to the general collections screen, whatever the
            // section holds.
            SectionHeader(section.title, onClick = actions.onCollections)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(section.collections.size, key = { section.collections[it].url }) { CollectionItemCard(section.collections, actions)(this, it) }
            }
        }
        else -> {
            // When moreUrl is null, onClick is null, so the header gets no see-all handler.
            // Otherwise it passes that URL and the section title.
            SectionHeader(
                section.title,
                onClick = section.moreUrl?.let { { actions.onSeeAll(it, section.title) } },
            )
            // Generic rows use 10dp side padding and no item spacing, unlike the 16dp and 12dp
            // used by the two rows above.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                items(section.apps.size, key = { section.apps[it].url }) { AppTileItem(section.apps, actions)(this, it) }
            }
        }
    }
    // The 8dp spacer is added after every branch, including a featured section whose carousel
    // returned early.
    Spacer(Modifier.height(8.dp))
}

/** Auto-scrolling featured carousel with page indicator. */
@Composable
private fun FeaturedCarousel(section: HomeSection, actions: HomeActions) {
    // The early return means an empty section creates no pager state. If features later become
    // non-empty, a new pager starts at page 0.
    val features = section.features
    if (features.isEmpty()) return
    // The page count is a lambda, so the pager reads the current size of features.
    val state = rememberPagerState { features.size }
    // Auto-scroll every 5 s; skip a step while a scroll is in progress.
    androidx.compose.runtime.LaunchedEffect(state, features.size) {
        // The effect is keyed on the pager state and the feature count, so the loop restarts when
        // the number of features changes.
        while (true) {
            kotlinx.coroutines.delay(5_000)
            if (!state.isScrollInProgress) {
                // Wraps to the first page. With 3 features, page 2 gives (2 + 1) % 3 = 0.
                val next = (state.currentPage + 1) % features.size
                // A drag that interrupts the animation cancels only this step, not the loop.
                try { state.animateScrollToPage(next) } catch (_: kotlinx.coroutines.CancellationException) {}
            }
        }
    }
    Column {
        SectionHeader(section.title)
        androidx.compose.foundation.pager.HorizontalPager(
            state = state,
            contentPadding = PaddingValues(horizontal = 16.dp),
            pageSpacing = 12.dp,
        ) { page ->
            val item = features[page]
            // Tapping a card passes its url, title and icon to onOpenFeature.
            app.privavik.ui.components.FeatureCard(
                item = item,
                onClick = { actions.onOpenFeature(item.url, item.title, item.icon) },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f),
            )
        }
        // One indicator is drawn per feature, centered under the pager.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(features.size) { i ->
                val selected = state.currentPage == i
                // The selected indicator is 18dp wide and the others are 6dp. All are 6dp tall, so
                // the current page reads as a stretched pill.
                val width = if (selected) 18.dp else 6.dp
                // clip must come before background so the color is drawn inside the CircleShape. A
                // shape 18dp wide and 6dp high gets fully rounded ends.
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .height(6.dp)
                        .width(width)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                        ),
                )
            }
        }
    }
}

/** Shimmering placeholder for the home feed. */
@Composable
internal fun HomeSkeleton() {
    // Rough placeholders matching the live layout: search pill, carousel at the same 1.6 aspect
    // ratio, quick-link tiles, then a list.
    Column(Modifier.fillMaxSize()) {
        // Fake search pill
        ShimmerBox(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(50.dp),
            CircleShape,
        )
        // Fake featured carousel
        ShimmerBox(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .aspectRatio(1.6f),
            RoundedCornerShape(22.dp),
        )
        Spacer(Modifier.height(16.dp))
        // Fake quick-links row
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Four boxes match the four quick-link tiles. Each is fixed at 92dp rather than
            // weighted, so the row does not adapt to screen width the way QuickLinks does.
            repeat(4) {
                ShimmerBox(Modifier.size(92.dp), RoundedCornerShape(22.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        // Fills the rest of the column with four shimmering list rows.
        ShimmerList(count = 4)
    }
}
