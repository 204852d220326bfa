/*
 * Builds the rewards page from two flows collected as Compose state, the backend user and the
 * config. It keeps three local states: the typed code and one busy flag for each network action.
 * The invite, code, ad-free and how-it-works cards appear only when a user is loaded and referral
 * is enabled, while the tasks section always shows. Backend calls return a status string, which
 * the screen maps to a localized message or shows raw when no mapping exists.
 */
package app.privavik.feature.rewards

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.privavik.R
import app.privavik.core.util.Format
import app.privavik.di.AppContainer
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.container
import kotlinx.coroutines.launch

/**
 * Rewards: the coin balance, the invite code and link, a friend's code while one can still be
 * applied, the ad-free window bought with coins, how invites work, then the daily check-in and
 * tasks. Bonus opens the mini-games, downloads the home catalogue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RewardsScreen(
    onBack: () -> Unit,
    onOpenBonus: () -> Unit,
    onOpenDownloads: () -> Unit,
) {
    val c = container()
    // The screen recomposes whenever the backend publishes a new user or the config changes.
    val user by c.backend.user.collectAsState()
    val config by c.config.config.collectAsState()
    val ref = config.referral
    val context = LocalContext.current
    val snack = LocalSnackbar.current
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions but drops them when the screen leaves
    // composition.
    val code = remember { mutableStateOf("") }
    val codeBusy = remember { mutableStateOf(false) }
    val redeemBusy = remember { mutableStateOf(false) }

    // Keyed on Unit, so RewardsBoot runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { RewardsBoot(c) }

    // Messages are resolved here because stringResource can only be called during composition, not
    // from the click callbacks and coroutines that show them.
    val copiedMsg = stringResource(R.string.copied)
    // Maps referral status strings to messages. "network" reuses the no-internet title.
    val refMsg = mapOf(
        "ok" to stringResource(R.string.ref_ok),
        "invalid" to stringResource(R.string.ref_invalid),
        "self" to stringResource(R.string.ref_self),
        "already" to stringResource(R.string.ref_already),
        "expired" to stringResource(R.string.ref_expired),
        "disabled" to stringResource(R.string.ref_disabled),
        "network" to stringResource(R.string.error_no_internet_title),
    )
    // The same lookup for ad-free redeem statuses. Any status not listed appears in the snackbar
    // as the raw string.
    val redeemMsg = mapOf(
        "ok" to stringResource(R.string.ad_free_activated),
        "not_enough_coins" to stringResource(R.string.not_enough_coins),
        "network" to stringResource(R.string.error_no_internet_title),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.rewards_title)) },
                navigationIcon = { RewardsBackButton(onBack) },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Copied into a local so the null check below can smart cast it, which a delegated
            // property does not allow.
            val u = user
            // Until the user loads, the header shows 0 coins and the ad-free button compares
            // against 0.
            val coins = u?.coins ?: 0
            // Coins header.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(rewardGradient)
                    .padding(20.dp),
            ) {
                Text(stringResource(R.string.your_coins), color = Color.White, style = MaterialTheme.typography.labelLarge)
                Text(
                    stringResource(R.string.coins_count, coins),
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            if (u != null && ref.enabled) {
                Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    RewardsInviteSection(context, u, snack, copiedMsg, c, ref)
                }
                // The friend's code card disappears once the user can no longer apply a code.
                if (u.canApplyCode) {
                    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                        // RewardsCodeRedeemContent returns a composable lambda, and the trailing
                        // () invokes it right here.
                        RewardsCodeRedeemContent(ref, scope, c, snack, refMsg, code, codeBusy)()
                    }
                }

                // Ad-free window for coins.
                Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(Modifier.padding(18.dp)) {
                        Text(
                            stringResource(R.string.remove_ads_hours, ref.adFreeHours),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            stringResource(R.string.remove_ads_desc),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (c.backend.isAdFree()) {
                            // The remaining time is passed to Format.duration in whole seconds:
                            // 5,400,000 ms becomes 5400.
                            Text(
                                stringResource(R.string.ad_free_left, Format.duration(c.backend.adFreeRemainingMs() / 1000)),
                                Modifier.padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // With enough coins the button is enabled and shows the cost. Otherwise it
                        // is disabled and shows the shortfall: a cost of 100 with 35 coins shows
                        // 65.
                        val enough = coins >= ref.adFreeCost
                        // redeemBusy is set to true before the launch, so the button disables at
                        // once and a second tap cannot start another redeem while the first runs.
                        Button(
                            onClick = {
                                redeemBusy.value = true
                                scope.launch {
                                    // The call runs in the composition's scope, so it is cancelled
                                    // if the screen leaves composition.
                                    val status = c.backend.redeemAdFree()
                                    snack(redeemMsg[status] ?: status)
                                    // The flag is cleared only after the message is shown, so the
                                    // button stays disabled for the whole call.
                                    redeemBusy.value = false
                                }
                            },
                            enabled = enough && !redeemBusy.value,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(
                                if (enough) stringResource(R.string.redeem_for, ref.adFreeCost)
                                else stringResource(R.string.need_more_coins, ref.adFreeCost - coins),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // How it works.
                Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            stringResource(R.string.how_it_works),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // Steps are numbered from 1 by their position in the list.
                        listOf(R.string.step_share, R.string.step_install, R.string.step_reward)
                            .forEachIndexed { i, step ->
                                Row { Text("${i + 1}. " + stringResource(step), style = MaterialTheme.typography.bodyMedium) }
                            }
                    }
                }
            }

            // This sits outside the user and referral check, so tasks show even before the user
            // loads or when referral is disabled.
            TasksSection(onOpenGames = onOpenBonus, onOpenHome = onOpenDownloads)
        }
    }
}

/**
 * Applies a friend's code. Shows the message for the backend's result (or the result itself),
 * clears [busy], and empties [code] once it was accepted.
 */
internal suspend fun redeemRewardsCode(
    container: AppContainer,
    snack: (String) -> Unit,
    msg: Map<String, String>,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Sends the field's text exactly as typed, with no trimming.
    val status = container.backend.applyReferral(code.value)
    snack(msg[status] ?: status)
    // busy is cleared once a status comes back, including failures, so the user can try again.
    busy.value = false
    // The field is emptied only on "ok", so a rejected code stays in place for editing.
    if (status == "ok") code.value = ""
}

/** Puts [text] on the clipboard. */
internal fun copy(context: Context, text: String) {
    // The cast assumes the clipboard service is present under CLIPBOARD_SERVICE.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The copied text is also used as the clip's label.
    cm.setPrimaryClip(ClipData.newPlainText(text, text))
}
