/*
 * Asks the user, step by step, for what background work needs: the Android 13+ notification
 * permission and an exemption from battery optimisation. Plain functions check each state or open
 * the matching system screen. Three composables build on them: a remembered request callback, a
 * delayed explaining dialog and a card that polls both states. They all share one
 * SharedPreferences file that limits how often each prompt appears and remembers a dismissed card.
 */
package app.privavik.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.privavik.R
import app.privavik.core.push.PushWorker
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.delay

/**
 * Every prompt counter and flag ("sys_asked", "prompt_count", "prompt_last", "bg_card_hidden")
 * lives in this one private file, so clearing app data resets all of them.
 */
private fun prefs(ctx: Context) = ctx.getSharedPreferences("perm_prompts", Context.MODE_PRIVATE)

/**
 * Before API 33 there is no runtime notification permission, so the check reports true without
 * asking the system.
 */
fun hasNotificationPermission(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
    // Read fresh from the power service on every call, because BackgroundDownloadsCard polls it
    // every 1.5 s to notice a change made in system settings.
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
}

/** Deep link to this app's notification settings (app details screen on
 *  versions before Android 8). */
fun openAppNotificationSettings(ctx: Context) {
    // ACTION_APP_NOTIFICATION_SETTINGS only exists from API 26, so older versions get the general
    // app details page, addressed by a package: URI.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
    } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}"))
    }
    // NEW_TASK lets a non-activity context start the screen, and runCatching discards any failure,
    // such as no activity handling the intent.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** One tap: the system "Allow background activity?" sheet. Falls back to the
 *  battery optimisation settings list if the request intent can't be started. */
fun requestIgnoreBatteryOptimizations(ctx: Context) {
    val ask = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${ctx.packageName}"),
    )
    // If the direct request fails, the general exemption list opens instead, where the user must
    // find the app; a failure there is also discarded.
    runCatching { ctx.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure {
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
}

/** The OS POST_NOTIFICATIONS flow; after two system asks it opens the app's
 *  notification settings instead. Returns a launcher-wrapping callback usable
 *  from both the prompt dialog and the background card. */
@Composable
fun rememberNotificationPermissionRequest(): () -> Unit {
    val context = LocalContext.current
    // On a grant, PushWorker.runNow is called at once; a denial does nothing here.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) PushWorker.runNow(context)
    }
    // Keyed on the launcher, so recompositions get the same lambda back as long as the launcher
    // stays the same.
    return remember(launcher) {
        {
            // When the permission is already granted, or the device is below API 33, the callback
            // does nothing.
            if (!hasNotificationPermission(context)) {
                val p = prefs(context)
                val systemAsks = p.getInt("sys_asked", 0)
                // sys_asked counts OS dialogs launched, not answers. For example, taps one and two
                // store 1 and 2 and show the system dialog. From the third tap on, the stored
                // value is 2, so app settings open instead.
                if (systemAsks >= 2) openAppNotificationSettings(context)
                else {
                    // The count is written before the launch, so an ask is counted even if no
                    // result ever comes back.
                    p.edit().putInt("sys_asked", systemAsks + 1).apply()
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
}

/**
 * Explained notification prompt shown 2.5 s after composition on Android 13+.
 * Fires the OS request only after the user confirms in the dialog.
 * Frequency-capped: max 3 shows, spaced more than 2 days apart.
 */
@Composable
fun NotificationPermissionPrompt() {
    val context = LocalContext.current
    // SDK_INT never changes while the app runs, so this early return before the remember calls
    // keeps the composition structure stable.
    if (Build.VERSION.SDK_INT < 33) return
    var show by remember { mutableStateOf(false) }
    val request = rememberNotificationPermissionRequest()
    // Runs once each time the prompt enters composition. If it leaves before 2.5 s, the effect is
    // cancelled and nothing is counted.
    LaunchedEffect(Unit) {
        delay(2500)
        val p = prefs(context)
        val count = p.getInt("prompt_count", 0)
        val last = p.getLong("prompt_last", 0L)
        // A stored last of 0 lets the first show pass. After a show at time T, the next needs now
        // − T > 172,800,000 ms (48 h). Counts 0, 1 and 2 pass, so there are at most three shows.
        if (!hasNotificationPermission(context) && count < 3 &&
            System.currentTimeMillis() - last > 2 * 24 * 60 * 60 * 1000L
        ) {
            // The show is recorded when the dialog appears, not when it is answered, so choosing
            // Later or tapping outside still uses up one of the three.
            p.edit().putInt("prompt_count", count + 1)
                .putLong("prompt_last", System.currentTimeMillis()).apply()
            show = true
        }
    }
    if (!show) return
    AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = {
            Button({ show = false; request() }) {
                Text(stringResource(R.string.allow))
            }
        },
        dismissButton = {
            TextButton({ show = false }) { Text(stringResource(R.string.later)) }
        },
        icon = { Icon(Icons.Filled.Notifications, null) },
        title = { Text(stringResource(R.string.notif_prompt_title)) },
        text = { Text(stringResource(R.string.notif_prompt_body)) },
    )
}

/**
 * Shows one card in two modes. While notifications are off it asks for them. Otherwise it asks for
 * the battery exemption until that is granted or the card is dismissed. Both states are polled,
 * because changes made in system settings reach this code by no callback.
 */
@Composable
fun BackgroundDownloadsCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Hidden once battery optimisation is off or the user dismissed the card.
    var hidden by remember {
        // Starts hidden if the app is already exempt or the user dismissed the card earlier.
        mutableStateOf(isIgnoringBatteryOptimizations(context) ||
            prefs(context).getBoolean("bg_card_hidden", false))
    }
    var notifOff by remember { mutableStateOf(!hasNotificationPermission(context)) }
    val requestNotif = rememberNotificationPermissionRequest()
    LaunchedEffect(Unit) {
        // Loops until the card leaves composition, so it updates within about 1.5 s after the user
        // returns from a settings screen.
        while (true) {
            delay(1500)
            notifOff = !hasNotificationPermission(context)
            // hidden is only ever set to true here. Turning battery optimisation back on later
            // does not show the card again while it stays composed.
            if (isIgnoringBatteryOptimizations(context)) hidden = true
        }
    }
    // Notification mode overrides hidden. For example, with hidden true and notifOff true, the
    // card still shows with the notification texts.
    if (hidden && !notifOff) return
    val body =
        if (notifOff) stringResource(R.string.bg_notif_body) else stringResource(R.string.bg_dl_body)
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (notifOff) Icons.Filled.Notifications else
                    AppIcons.download,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (notifOff) stringResource(R.string.bg_notif_title)
                    else stringResource(R.string.bg_dl_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Text(body, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer)
                Row {
                    TextButton({
                        // In notification mode the same button goes through the capped request
                        // flow; otherwise it opens the exemption request.
                        if (notifOff) requestNotif()
                        else requestIgnoreBatteryOptimizations(context)
                    }) {
                        Text(stringResource(R.string.allow))
                    }
                    if (!notifOff) {
                        // Dismiss is offered only while notifications are allowed.
                        TextButton({
                            // Saved so the dismissal lasts across launches. Revoking notifications
                            // still brings the card back, because of the check above.
                            prefs(context).edit().putBoolean("bg_card_hidden", true)
                                .apply()
                            hidden = true
                        }) { Text(stringResource(R.string.not_now)) }
                    }
                }
            }
        }
    }
}
