/*
 * Shows the mini-games catalog: a search bar, category chips built from the loaded games, an
 * optional recently played row and a grid of tiles. The game list and recent ids are read from the
 * backend's state flows. The loading and error flags come from MiniGamesViewModel, and the
 * pull-to-refresh and retry actions drive it. The search query and the chosen category filter the
 * list, buildBlocks packs the result into Block rows, and BlockView lays out each row with
 * GameTile. Tapping a tile may show an interstitial ad before GamePlayerActivity is started.
 */
package app.privavik.feature.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.privavik.R
import app.privavik.core.backend.MiniGame
import app.privavik.ui.components.ErrorState
import app.privavik.ui.components.MessageState
import app.privavik.ui.components.ShimmerGroup
import app.privavik.ui.components.cardClick
import app.privavik.ui.components.container
import app.privavik.ui.components.findActivity
import app.privavik.ui.theme.AppIcons
import coil.compose.AsyncImage

@Composable
fun MiniGamesScreen(onDownloads: () -> Unit, onRewards: () -> Unit = {}) {
    val container = container()
    // The initializer lambda runs only when no view model of this type is stored for the current
    // owner, so the backend passed here is captured once and then reused.
    val viewModel: MiniGamesViewModel = viewModel { MiniGamesViewModel(container.backend) }
    val games by container.backend.games.collectAsState()
    val recentIds by container.backend.recentGameIds.collectAsState()
    // Loading and error come from the view model, while the list itself is read from backend state
    // rather than from the view model.
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val context = LocalContext.current

    // Query and category are held with remember, not rememberSaveable, so they reset when the
    // screen leaves composition or the activity is recreated.
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }

    // Popular categories first (highest game count), computed off the full backend list
    val categories = remember(games) {
        // Example: Puzzle x3, Arcade x5 and blank x2 give [Arcade, Puzzle]. Blank categories get
        // no chip, and equal counts keep the order in which the categories first appear, because
        // sortedByDescending is stable.
        games.groupingBy { it.category }
            .eachCount()
            .filterKeys { it.isNotBlank() }
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
    }
    // A title matches if it contains the trimmed query, ignoring case. A blank query or a null
    // category switches that condition off, so with both unset every game is kept in backend
    // order.
    val filtered = remember(games, query, category) {
        val q = query.trim()
        games.filter {
            (category == null || it.category == category) &&
                (q.isBlank() || it.title.contains(q, ignoreCase = true))
        }
    }
    // Keyed on filtered alone, so the block layout is rebuilt only when the filtered list changes,
    // not on unrelated recompositions.
    val blocks = remember(filtered) { buildBlocks(filtered) }
    // Keeps the order of recentIds and drops ids with no loaded game. For example, ids [7, 99, 3]
    // with no game 99 give game 7 then game 3.
    val recent = remember(games, recentIds) {
        recentIds.mapNotNull { id -> games.firstOrNull { it.id == id } }
    }
    // Launching is wrapped in a local function so the same call can run directly or as the lambda
    // handed to showInterstitial. The ad path needs an Activity, so without one, or with the
    // config flag off, the game starts at once.
    val playGame = { game: MiniGame ->
        val activity = context.findActivity()
        fun launch() = context.startActivity(GamePlayerActivity.intent(context, game))
        if (activity != null && container.config.current.games.interstitialOnStart) {
            container.ads.showInterstitial(activity) { launch() }
        } else {
            launch()
        }
        Unit
    }

    // Scaffold insets are zeroed and the column adds statusBarsPadding itself, so of the system
    // bars only the top one is padded here.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            SearchBar(
                query = query,
                onQuery = { query = it },
                onDownloads = onDownloads,
                onRewards = onRewards.takeIf { container.config.current.referral.enabled },
            )
            // The chip row is skipped while no game has a non-blank category, which includes the
            // time before the first load.
            if (categories.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.padding(bottom = 6.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // All clears the category filter, and it shows as selected whenever no
                    // category is chosen.
                    item(key = "all") {
                        CatChip(
                            stringResource(R.string.all),
                            category == null,
                        ) { category = null }
                    }
                    items(categories, key = { it }) { cat ->
                        CatChip(cat, category == cat) {
                            // Tapping the chip that is already selected toggles it off, which
                            // returns to all games.
                            category = if (category == cat) null else cat
                        }
                    }
                }
            }
            // The indicator shows only while cached games are on screen; on a cold start with
            // nothing cached, the skeleton below stands in for it.
            PullToRefreshBox(
                isRefreshing = loading && games.isNotEmpty(),
                onRefresh = { viewModel.refresh(force = true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                when {
                // Success content stays on screen during a background refresh (cache wins);
                // skeleton only appears on cold start with nothing cached.
                games.isEmpty() && loading -> GamesSkeleton()
                // An error while games are already cached falls through to the list, so a failed
                // refresh never replaces visible content.
                games.isEmpty() && error -> LoadError { viewModel.refresh(force = true) }
                else -> LazyColumn(
                    contentPadding = PaddingValues(
                        start = 12.dp, top = 4.dp, end = 12.dp, bottom = 100.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Recently played appears only in the unfiltered view, because it ignores both
                    // the query and the category.
                    if (recent.isNotEmpty() && query.isBlank() && category == null) {
                        item(key = "recent") {
                            RecentRow(recent, playGame)
                        }
                    }
                    // Reached when games exist but none match the filters, or when the list is
                    // empty with neither loading nor error set.
                    if (blocks.isEmpty()) {
                        // fillParentMaxHeight gives the message 60% of the list height, so it does
                        // not sit squeezed at the top.
                        item { EmptyContent(Modifier.fillParentMaxHeight(0.6f)) }
                    } else {
                        items(blocks, key = { blockKey(it) }) { block ->
                            BlockView(block, playGame)
                        }
                    }
                }
            }
            }
        }
    }
}

/** Key for the flattened block list — first id in the block is unique across blocks. */
internal fun blockKey(block: Block): Long = when (block) {
    is Block.BigLeft -> block.big.id
    is Block.BigRight -> block.big.id
    is Block.Row3 -> block.items.firstOrNull()?.id ?: 0L
}

/**
 * Rows repeat in the cycle BigLeft, Row3, BigRight, Row3 chosen by i % 4, and each game is taken
 * from a queue exactly once. Example with featured F1, F2 and small S1 to S5: BigLeft(F1, S1, S2),
 * then Row3(S3, S4, S5), then BigRight(F2, null, null), because both queues are empty by then and
 * nextSmall returns null.
 */
private fun buildBlocks(games: List<MiniGame>): List<Block> {
    // Featured (popular) games become big 2x2 tiles.
    val bigQ = ArrayDeque(games.filter { it.featured })
    // Non-featured games fill the small tiles; each pool tops up the other when it runs out.
    val smallQ = ArrayDeque(games.filterNot { it.featured })
    // Falls back to the featured queue, so a featured game can appear as a small tile once the
    // non-featured ones are used up; nextBig does the reverse.
    fun nextSmall(): MiniGame? = smallQ.removeFirstOrNull() ?: bigQ.removeFirstOrNull()
    fun nextBig(): MiniGame? = bigQ.removeFirstOrNull() ?: smallQ.removeFirstOrNull()

    val out = mutableListOf<Block>()
    var i = 0
    // Each pass starts with at least one game queued, so nextBig returns a game here and every
    // Row3 receives between one and three games.
    while (bigQ.isNotEmpty() || smallQ.isNotEmpty()) {
        when (i % 4) {
            0 -> {
                out += Block.BigLeft(
                    nextBig() ?: break,
                    nextSmall(),
                    nextSmall(),
                )
            }
            2 -> {
                out += Block.BigRight(
                    nextBig() ?: break,
                    nextSmall(),
                    nextSmall(),
                )
            }
            else -> {
                // listOfNotNull drops missing slots, so the last row can hold fewer than three
                // tiles.
                out += Block.Row3(listOfNotNull(nextSmall(), nextSmall(), nextSmall()))
            }
        }
        i++
    }
    return out
}

@Composable
private fun SearchBar(
    query: String,
    onQuery: (String) -> Unit,
    onDownloads: () -> Unit,
    onRewards: (() -> Unit)?,
) {
    // The focus manager is used only to dismiss the keyboard on the Search action; the query
    // itself updates on every keystroke through onQuery.
    val focus = LocalFocusManager.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Search, null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(10.dp))
                // The hint Text sits under the field in the same Box and acts as a placeholder
                // only while the query is empty.
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) {
                        Text(
                            stringResource(R.string.games_search),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    BasicTextField(
                        value = query,
                        onValueChange = onQuery,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                    )
                }
                if (query.isNotEmpty()) {
                    // Clearing goes through onQuery, so the parent's query state, and with it the
                    // filtered grid, resets at once.
                    IconButton(onClick = { onQuery("") }, modifier = Modifier.size(32.dp)) {
                        ClearIcon()
                    }
                }
            }
        }
        if (onRewards != null) {
            IconButton(onClick = onRewards) { ReferralIcon() }
        }
        IconButton(onClick = onDownloads) { DownloadIcon() }
    }
}

@Composable
internal fun CatChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip loses its border and is filled with the primary color. Unselected chips keep
    // an outlineVariant border.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        ),
        border = if (selected) null else FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = false,
            borderColor = MaterialTheme.colorScheme.outlineVariant,
        ),
    )
}

@Composable
internal fun RecentRow(list: List<MiniGame>, onPlay: (MiniGame) -> Unit) {
    Column {
        Text(
            text = stringResource(R.string.recently_played),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        )
        // Recent tiles use a fixed 118dp and no label, unlike grid tiles, whose size is derived
        // from the available width.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list, key = { it.id }) { g ->
                GameTile(g, size = 118.dp, onPlay = onPlay, showLabel = false)
            }
        }
    }
}

/**
 * Flush layout: one large tile beside a stacked pair of small tiles (alternating sides), or a row
 * of three small tiles. Tiles are full-bleed square cards; the large tile carries the play button.
 */
@Composable
internal fun BlockView(block: Block, onPlay: (MiniGame) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 10.dp
        // Large hero tile exactly equals the area of four small tiles laid 2x2.
        val small = (maxWidth - gap * 2f) / 3f
        // Example: a maxWidth of 340dp gives small = (340 - 20) / 3 ≈ 106.67dp and large ≈
        // 223.33dp. Then large + gap + small fills exactly 340dp, and the large tile is as tall as
        // two small tiles plus the gap between them.
        val large = small * 2f + gap
        when (block) {
            is Block.BigLeft -> Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                GameTile(block.big, large, onPlay, big = true)
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    // A missing companion is replaced by an empty Spacer of the same size, which
                    // keeps the column height and the side of the big tile unchanged.
                    block.a?.let { GameTile(it, small, onPlay) } ?: Spacer(Modifier.size(small))
                    block.b?.let { GameTile(it, small, onPlay) } ?: Spacer(Modifier.size(small))
                }
            }
            is Block.BigRight -> Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    block.a?.let { GameTile(it, small, onPlay) } ?: Spacer(Modifier.size(small))
                    block.b?.let { GameTile(it, small, onPlay) } ?: Spacer(Modifier.size(small))
                }
                GameTile(block.big, large, onPlay, big = true)
            }
            is Block.Row3 -> Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Fewer than three games leave empty space on the right, because tiles keep the
                // small size instead of stretching.
                block.items.forEach { g -> GameTile(g, small, onPlay) }
            }
        }
    }
}

@Composable
internal fun GameTile(
    game: MiniGame,
    size: Dp,
    onPlay: (MiniGame) -> Unit,
    big: Boolean = false,
    showLabel: Boolean = true,
) {
    // Big tiles get a larger corner radius, which suits their larger size.
    val shape = RoundedCornerShape(if (big) 22.dp else 18.dp)
    // The whole square is the click target, so tapping anywhere on the tile plays the game.
    Box(
        Modifier
            .size(size)
            .cardClick(shape, { onPlay(game) }, MaterialTheme.colorScheme.surfaceContainerHigh, false),
    ) {
        // Crop fills the square tile and trims thumbnails that are not square. The title doubles
        // as the image's content description.
        AsyncImage(
            model = game.thumb,
            contentDescription = game.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Bottom-up dark gradient keeps the label legible on any thumbnail.
        if (showLabel) {
            // The 18dp top padding extends the gradient above the text, so the fade starts
            // transparent well before the label.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.72f),
                            ),
                        ),
                    )
                    .padding(start = 8.dp, top = 18.dp, end = 8.dp, bottom = if (big) 10.dp else 6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the width left over by the play badge and cut
                    // off with an ellipsis after one line.
                    Text(
                        text = game.title,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = if (big) 15.sp else 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only big tiles carry the round play badge. It has no content description of
                    // its own, since the tile is the clickable element.
                    if (big) {
                        Spacer(Modifier.width(6.dp))
                        Box(
                            Modifier
                                .size(30.dp)
                                .background(MaterialTheme.colorScheme.primary, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun GamesSkeleton() {
    ShimmerGroup {
        // Every placeholder below is painted with this same brush value.
        val s = shimmerBrush()
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            // search bar
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(s),
            )
            Spacer(Modifier.height(8.dp))
            // category chips
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(bottom = 10.dp),
            ) {
                repeat(3) {
                    Box(
                        Modifier
                            .width(if (it == 0) 64.dp else 84.dp)
                            .height(32.dp)
                            .clip(CircleShape)
                            .background(s),
                    )
                }
            }
            // tiles: big + small blocks like the real layout
            repeat(3) {
                // The 2-to-1 weights echo the BigLeft proportions. An aspect ratio of 0.95 makes
                // the big placeholder slightly taller than it is wide.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        Modifier
                            .weight(2f)
                            .aspectRatio(0.95f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(s),
                    )
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        repeat(2) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(s),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/** A row of the games grid: a big tile with two small ones on its right or left, or up to three small tiles. */
internal sealed interface Block {
    /**
     * a and b are nullable because buildBlocks can run out of games before filling the pair.
     */
    data class BigLeft(val big: MiniGame, val a: MiniGame?, val b: MiniGame?) : Block
    data class BigRight(val big: MiniGame, val a: MiniGame?, val b: MiniGame?) : Block
    /**
     * When built by buildBlocks, this holds one to three games.
     */
    data class Row3(val items: List<MiniGame>) : Block
}

/**
 * Retry forces a refresh, the same call that pull-to-refresh makes.
 */
@Composable
private fun LoadError(onRetry: () -> Unit) = ErrorState(onRetry = onRetry)

@Composable
private fun EmptyContent(modifier: Modifier) =
    MessageState(AppIcons.gamepad, stringResource(R.string.games_empty), modifier = modifier)

@Composable
private fun ClearIcon() = Icon(Icons.Filled.Close, null)

@Composable
private fun ReferralIcon() = Icon(AppIcons.gift, null)

@Composable
private fun DownloadIcon() = Icon(AppIcons.download, null)
