/*
 * Draws the earn section of the rewards screen. It has a daily check-in card, with a strip of day
 * tiles and a claim button, followed by a card of daily tasks, where each task is drawn by
 * TaskRow. Task data, a tick counter and the remote config are collected from flows as Compose
 * state, and a task refresh starts once on first composition. Every reward goes through the local
 * claim function. That function lets only one request run at a time by means of the shared busy
 * id, and it reports the outcome in a snackbar. Each task row works out its progress from backend
 * counters and then offers a claim, an action done in place, or a jump to another screen through
 * the two callbacks.
 */
package app.privavik.feature.rewards

import android.content.Intent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.privavik.R
import app.privavik.ui.components.LocalOpenLink
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.container
import app.privavik.ui.components.findActivity
import app.privavik.ui.theme.AppIcons
import app.privavik.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * Tints the stars on upcoming day tiles and the coin amounts in task rows, and is the first stop
 * of RewardGradient.
 */
private val Gold = Color(0xFFFFB020)
/**
 * Built once at file level, so every read of rewardGradient returns this same Brush, going from
 * Gold to the brand orange.
 */
private val RewardGradient = Brush.linearGradient(listOf(Gold, Brand.Orange))

/**
 * "Earn": the daily check-in (a strip of days with their rewards) and the list of daily
 * tasks from the server, by the remote config's flags. While there is no data, the section
 * is simply not drawn.
 */
@Composable
fun TasksSection(
    onOpenGames: () -> Unit,
    onOpenHome: () -> Unit,
) {
    // Supplies the backend, config and ads members that every part of this section reads.
    val c = container()
    val tasks by c.backend.tasks.collectAsState()
    // The value is only ever read through hashCode inside the task loop; collecting it here is
    // what makes a new tick recompose the section so taskProgress is read again.
    val tick by c.backend.taskTick.collectAsState() // redraws the progress in games
    val config by c.config.config.collectAsState()
    val context = LocalContext.current
    val snack = LocalSnackbar.current
    val openLink = LocalOpenLink.current
    val scope = rememberCoroutineScope()
    // Null means no claim is running; claim and every button's enabled flag check it, so check-in
    // and tasks together allow at most one claim at a time.
    var busy by remember { mutableStateOf<String?>(null) } // id of the claim in progress

    // Keyed on Unit, so it runs once when the section enters composition, not on every
    // recomposition; it sits above the early returns so the refresh still starts while tasks is
    // null.
    LaunchedEffect(Unit) { c.backend.refreshTasks() }

    // Until the tasks flow emits a value the composable returns here and draws nothing; the next
    // emission recomposes it.
    val data = tasks ?: return
    // Both switches must be on: the flag in the server data and the one in the remote config.
    if (!data.enabled || !config.tasks.enabled) return

    // Resolved during composition because the claim coroutine runs outside it, where
    // stringResource cannot be called; the format is filled with the coin count on success.
    val earnedFmt = stringResource(R.string.task_earned)
    // Maps claim status codes to messages; "disabled" and "banned" share one text, and a code
    // missing from the map is shown as the raw code.
    val msgs = mapOf(
        "already" to stringResource(R.string.task_already),
        "limit" to stringResource(R.string.task_limit),
        "network" to stringResource(R.string.error_no_internet_title),
        "disabled" to stringResource(R.string.task_unavailable),
        "banned" to stringResource(R.string.task_unavailable),
    )
    // Read here for the same reason as the messages above: the click handlers that show it are not
    // composable.
    val adNotReady = stringResource(R.string.task_ad_not_ready)

    // Shared by the check-in button and every task action; the id sent to the backend is also the
    // value stored in busy.
    fun claim(id: String) {
        // A second tap while any claim is running is dropped silently.
        if (busy != null) return
        // Set before launching so the recomposition it triggers disables the buttons right away,
        // not after the network call.
        busy = id
        scope.launch {
            // Suspends on the backend and destructures its result into a status code and a coin
            // count.
            val (status, coins) = c.backend.claimTask(id)
            // For example, ("ok", 50) shows the earned text formatted with 50, ("limit", 0) shows
            // the limit message, and ("xyz", 0) shows "xyz".
            snack(if (status == "ok") String.format(earnedFmt, coins) else msgs[status] ?: status)
            // Clearing busy re-enables every claim button.
            busy = null
        }
    }

    val checkin = data.checkin
    // The card is skipped when check-in is off or there are no rewards, so the day strip always
    // has at least one tile.
    if (checkin.enabled && checkin.rewards.isNotEmpty()) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(40.dp).clip(CircleShape)
                            .background(Color(0xFFFFEBD9)),
                        contentAlignment = Alignment.Center,
                    ) { Text("🔥", fontSize = 20.sp) }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.daily_checkin),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (checkin.streak > 0)
                                stringResource(R.string.streak_days, checkin.streak)
                            else stringResource(R.string.streak_start),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The strip of days with their rewards.
                val current = checkin.index
                // Together with current this decides each tile's state in the loop below.
                val claimedToday = checkin.claimedToday
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With index 2 and nothing claimed today, tiles 0 and 1 are done, tile 2 is
                    // current and later tiles are upcoming; once claimed, tiles 0 to 2 are done
                    // and no tile is current.
                    checkin.rewards.forEachIndexed { i, coins ->
                        val day = i + 1
                        val isCurrent = i == current && !claimedToday
                        val done = i < current || (i == current && claimedToday)
                        // Current is the primary colour, done is the container colour and upcoming
                        // is the plain surface colour.
                        val bg = when {
                            isCurrent -> MaterialTheme.colorScheme.primary
                            done -> MaterialTheme.colorScheme.primaryContainer
                            else -> MaterialTheme.colorScheme.surface
                        }
                        // Fades the tile colour when its state changes, for example from primary
                        // to primaryContainer right after today's claim.
                        val animatedBg by animateColorAsState(bg, label = "day")
                        // weight gives every tile an equal share of the row, and aspect ratio 0.72
                        // (width over height) makes tiles taller than wide; only upcoming tiles
                        // get an outline.
                        Column(
                            Modifier
                                .weight(1f)
                                .aspectRatio(0.72f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(animatedBg)
                                .then(
                                    if (!isCurrent && !done) Modifier.border(
                                        1.dp, MaterialTheme.colorScheme.outlineVariant,
                                        RoundedCornerShape(14.dp),
                                    ) else Modifier
                                )
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The label is one-based: the tile at index 0 reads as day 1.
                            Text(
                                stringResource(R.string.day_n, day),
                                fontSize = 10.sp,
                                color = if (isCurrent) Color.White
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                            // Done tiles show a check; the others show a star, white on the
                            // current tile and gold on upcoming ones.
                            if (done) {
                                Icon(
                                    Icons.Filled.Check,
                                    null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                Icon(
                                    Icons.Filled.Star,
                                    null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (isCurrent) Color.White else Gold,
                                )
                            }
                            // The coin reward for that day, drawn as "+N".
                            Text(
                                "+$coins",
                                fontSize = 11.sp,
                                color = if (isCurrent) Color.White
                                else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Disabled once today is claimed or while any claim, including a task's, is in
                // flight.
                Button(
                    onClick = { claim("checkin") },
                    enabled = !checkin.claimedToday && busy == null,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // getOrElse shows 0 when index falls outside rewards, for example index 7 with
                    // seven rewards.
                    Text(
                        if (checkin.claimedToday)
                            stringResource(R.string.checkin_done)
                        else
                            stringResource(
                                R.string.checkin_claim,
                                checkin.rewards.getOrElse(checkin.index) { 0 },
                            ),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    // Daily tasks: only the enabled ones are drawn.
    val visibleTasks = data.tasks.filter {
        // watch_ad appears only while rewarded ads are on, and telegram only when a link is
        // configured; other ids depend only on their own flag.
        it.enabled && when (it.id) {
            "watch_ad" -> c.ads.rewardedEnabled
            "telegram" -> config.links.telegram.isNotBlank()
            else -> true
        }
    }
    // When no task passes the filter, the whole tasks card is left out.
    if (visibleTasks.isNotEmpty()) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(R.string.tasks_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The tick read at the top of each iteration ties the loop to the tick state.
                visibleTasks.forEach { task ->
                    // Reads tick, so the progress redraws when the games tab updates it.
                    tick.hashCode()
                    // Both counters are read again for every task, so all rows see the same values
                    // within one composition.
                    val playSec = c.backend.taskProgress("play_sec")
                    val downloads = c.backend.taskProgress("downloads")
                    // For play_game with 10 minutes and playSec 330, progress is 330/600 = 0.55
                    // and the text is "5/10 min", because the minute count uses integer division;
                    // download with count 3 and 1 download gives 0.33 and "1/3"; ids with no goal
                    // get -1 and an empty text.
                    val (progress, progressText) = when (task.id) {
                        "play_game" ->
                            Pair(
                                (playSec / (task.minutes * 60f)).coerceIn(0f, 1f),
                                "${(playSec / 60).coerceAtMost(task.minutes)}/${task.minutes} min",
                            )
                        "download" ->
                            Pair(
                                (downloads.toFloat() / task.count).coerceIn(0f, 1f),
                                "${downloads.coerceAtMost(task.count)}/${task.count}",
                            )
                        "watch_ad" ->
                            Pair(
                                (task.done.toFloat() / task.limit).coerceIn(0f, 1f),
                                "${task.done}/${task.limit}",
                            )
                        else -> Pair(-1f, "")
                    }
                    // Ready to claim once the progress reaches the goal.
                    val ready = when (task.id) {
                        "play_game" -> progress >= 1f
                        "download" -> progress >= 1f
                        else -> false
                    }
                    // Ids not listed here fall back to the calendar icon.
                    val icon = when (task.id) {
                        "watch_ad" -> Icons.Filled.PlayArrow
                        "telegram" -> AppIcons.telegram
                        "share" -> Icons.Filled.Share
                        "play_game" -> AppIcons.gamepad
                        "download" -> AppIcons.download
                        else -> Icons.Filled.DateRange // tasks still to do
                    }
                    // An unrecognised id is shown as its raw id string.
                    val title = when (task.id) {
                        "watch_ad" -> stringResource(R.string.task_watch_ad)
                        "telegram" -> stringResource(R.string.task_telegram)
                        "share" -> stringResource(R.string.task_share)
                        "play_game" -> stringResource(R.string.task_play_game, task.minutes)
                        "download" ->
                            if (task.count <= 1) stringResource(R.string.task_download_one)
                            else stringResource(R.string.task_download_n, task.count)
                        else -> task.id
                    }
                    // Action: claim (when ready), do it, or go to the matching screen.
                    val action: String? = when {
                        // A null action makes TaskRow show the done label instead of a button.
                        task.completed -> null
                        // Only play_game and download can be ready, so only they ever show the
                        // claim label.
                        ready -> stringResource(R.string.task_claim)
                        task.id == "watch_ad" -> stringResource(R.string.task_watch)
                        task.id == "telegram" -> stringResource(R.string.task_join)
                        task.id == "share" -> stringResource(R.string.share)
                        else -> stringResource(R.string.task_go) // play_game / download
                    }
                    // Progress is forced to 1 for completed tasks, and busy is true only for the
                    // task whose id is being claimed.
                    TaskRow(
                        icon = icon,
                        title = title,
                        coins = task.coins,
                        progress = if (task.completed) 1f else progress,
                        progressText = progressText,
                        done = task.completed,
                        busy = busy == task.id,
                        action = action,
                        // The "Claim" button only once earned; otherwise a tonal button that goes
                        // there.
                        claimable = ready,
                        onClick = {
                            when {
                                // Ready tasks send their claim straight away without repeating the
                                // action.
                                ready -> claim(task.id)
                                // The ad flow needs both an activity and a loaded rewarded ad;
                                // when either is missing, only a snackbar appears.
                                task.id == "watch_ad" -> {
                                    // Walks from the composition context to its activity, which
                                    // may be null.
                                    val activity = context.findActivity()
                                    if (activity != null && c.ads.isRewardedReady) {
                                        // The claim is sent only when the callback reports the
                                        // reward as earned.
                                        c.ads.showRewarded(activity) { earned ->
                                            if (earned) claim("watch_ad")
                                            // not watched to the end: nothing is counted
                                        }
                                    } else {
                                        // Shown both when no activity is found and when no ad is
                                        // ready.
                                        snack(adNotReady)
                                    }
                                }
                                // Opens the games screen; the claim comes later, once the play
                                // time reaches the goal.
                                task.id == "play_game" -> onOpenGames()
                                // Opens the home screen; the claim comes later, once the download
                                // count reaches the goal.
                                task.id == "download" -> onOpenHome()
                                // The share text is built from the config text or the default
                                // string, followed by the invite link.
                                task.id == "share" -> {
                                    // Text from the remote config (or the default) and the invite
                                    // link from the backend.
                                    val base = config.referral.shareText
                                        .ifBlank { context.getString(R.string.share_default_text) }
                                    // Appended on its own line below the base text.
                                    val link = c.backend.inviteLink
                                    // For example, a base of "Join me" gives "Join me" and the
                                    // link on the next line.
                                    val text = "$base\n$link"
                                    // A failure to start the chooser is caught here, and the claim
                                    // below still runs.
                                    runCatching {
                                        context.startActivity(
                                            Intent.createChooser(
                                                Intent(Intent.ACTION_SEND).apply {
                                                    // A plain-text type with the text as the extra lets
                                                    // any app that accepts shared text appear in the
                                                    // chooser.
                                                    type = "text/plain"
                                                    putExtra(Intent.EXTRA_TEXT, text)
                                                },
                                                null,
                                            )
                                        )
                                    }
                                    // Counted as soon as the chooser opens.
                                    claim("share")
                                }
                                // The link opens first and the claim is sent right after, without
                                // waiting for anything from the opened app.
                                task.id == "telegram" -> {
                                    openLink(config.links.telegram)
                                    claim("telegram")
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one task row: an icon tile, a title, the reward, and optional progress text and bar,
 * followed by a done label, a green claim button or a tonal action button, picked from done,
 * action and claimable.
 */
@Composable
private fun TaskRow(
    icon: ImageVector,
    title: String,
    coins: Int,
    progress: Float, // 0..1, -1 for no progress bar
    progressText: String,
    done: Boolean,
    busy: Boolean,
    action: String?,
    claimable: Boolean,
    onClick: () -> Unit,
) {
    // The icon tile, the text column and the trailing control are centred vertically in one row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A done row gets the container background behind a check that replaces the task icon.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(
                    if (done) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tint stays primary whether the row shows the task icon or the check.
            Icon(
                if (done) Icons.Filled.Check else icon, null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Takes all width left over by the icon and the trailing control.
        Column(Modifier.weight(1f)) {
            Text(
                title, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold, maxLines = 2,
            )
            // The coin amount and any progress text share one line under the title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(14.dp), tint = Gold)
                Text(
                    " +$coins", style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFFC77800), fontWeight = FontWeight.Bold,
                )
                // Tasks with no goal pass an empty text, so the separator and text are left out.
                if (progressText.isNotEmpty()) {
                    Text(
                        "  ·  $progressText",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The bar is shown only while progress is between 0 and 0.999: 0.55 shows a bar, while
            // 1 and the -1 marker hide it.
            if (progress in 0f..0.999f && !done) {
                Spacer(Modifier.height(5.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(0.9f).height(4.dp).clip(CircleShape),
                )
            }
        }
        // Gap between the text column and the trailing control.
        Spacer(Modifier.width(8.dp))
        // A row that is not done and has a null action shows no trailing control at all.
        when {
            done -> Text(
                stringResource(R.string.task_done),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(76.dp),
            )
            // "Claim" looks different (an earned reward); the others are plain actions.
            action != null && claimable -> Button(
                onClick = onClick,
                enabled = !busy,
                modifier = Modifier.height(38.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
            ) { Text(action, maxLines = 1, fontWeight = FontWeight.Bold) }
            // Used for doing the task or navigating to it, and disabled while this row's own claim
            // is running.
            action != null -> FilledTonalButton(
                onClick = onClick,
                enabled = !busy,
                modifier = Modifier.height(38.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) { Text(action, maxLines = 1, fontWeight = FontWeight.Bold) }
        }
    }
}

/** The rewards gradient. */
val rewardGradient get() = RewardGradient
