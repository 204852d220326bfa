/*
 * The game id, url and orientation travel from intent() through the launch Intent extras into
 * onCreate. onCreate locks the orientation, records the play once, and builds a Compose screen
 * around a single remembered WebView. Two Compose states drive the UI: loading hides the loading
 * label once the page finishes, and askExit shows the leave dialog. onResume and onPause bracket
 * each foreground stretch to measure play time.
 */
package app.privavik.feature.games

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.backend.MiniGame
import app.privavik.ui.components.BannerAd

/**
 * Plays one mini-game: its url in a full-screen WebView, with the sticky banner when the config
 * asks for it. Opening marks the game played; the time spent in front (whole seconds) counts as
 * "play_sec" toward the play_game task. Back asks before leaving, then shows the exit
 * interstitial when configured.
 */
class GamePlayerActivity : ComponentActivity() {
    /**
     * Zero means no foreground stretch is open. It is set in onResume and cleared in onPause, so a
     * pause without a matching resume adds nothing.
     */
    private var resumedAt = 0L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = (application as PrivaVikApp).container
        // A missing id reads as -1, which skips markPlayed below.
        val id = intent.getLongExtra(EXTRA_ID, -1L)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Any other value, including null, leaves the orientation to the system. The sensor
        // variants still allow both portrait or both landscape rotations.
        requestedOrientation = when (intent.getStringExtra(EXTRA_ORIENTATION)) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // savedInstanceState is null only on the first creation, so a rotation or other
        // re-creation does not mark the game played again.
        if (savedInstanceState == null && id >= 0) c.backend.markPlayed(id)
        // The games config is read once here and captured by the composition below.
        val games = c.config.current.games

        setContent {
            var loading by remember { mutableStateOf(true) }
            var askExit by remember { mutableStateOf(false) }
            // remember keeps one WebView for the composition, so recompositions caused by loading
            // or askExit do not rebuild it. loadUrl runs only when the view is first built.
            val web = remember {
                WebView(this).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = object : WebViewClient() {
                        // Nothing sets loading back to true, so later page loads inside the game
                        // do not bring the label back.
                        override fun onPageFinished(view: WebView?, url: String?) { loading = false }
                    }
                    loadUrl(url)
                }
            }
            // Back never leaves directly. It only opens the dialog, and leaving happens through
            // the dialog's confirm button.
            BackHandler { askExit = true }
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                // Any position other than "top" puts the banner below the game, so at most one of
                // these two checks passes.
                if (games.stickyBanner && games.stickyPosition == "top") BannerAd()
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AndroidView({ web }, Modifier.fillMaxSize())
                    if (loading) Text(stringResource(R.string.game_loading), color = Color.White)
                }
                if (games.stickyBanner && games.stickyPosition != "top") BannerAd()
            }
            if (askExit) {
                AlertDialog(
                    onDismissRequest = { askExit = false },
                    title = { Text(stringResource(R.string.game_exit_title)) },
                    text = { Text(stringResource(R.string.game_exit_body)) },
                    confirmButton = {
                        TextButton(onClick = {
                            askExit = false
                            if (games.interstitialOnExit) c.ads.showInterstitial(this) { finish() } else finish()
                        }) { Text(stringResource(R.string.game_exit)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { askExit = false }) { Text(stringResource(R.string.game_keep_playing)) }
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Time is truncated to whole seconds: 4.9 s in front counts as 4, and 0.8 s counts as
        // nothing.
        val sec = ((SystemClock.elapsedRealtime() - resumedAt) / 1000).toInt()
        // The resumedAt > 0 check skips a pause with no recorded resume, where the difference
        // would be the whole time since boot.
        if (resumedAt > 0 && sec > 0) {
            (application as PrivaVikApp).container.backend.addTaskProgress("play_sec", sec)
        }
        resumedAt = 0L
    }

    companion object {
        private const val EXTRA_ID = "game_id"
        private const val EXTRA_URL = "game_url"
        private const val EXTRA_ORIENTATION = "game_orientation"

        /**
         * The extra keys used here are the ones onCreate reads back.
         */
        fun intent(context: Context, game: MiniGame): Intent =
            Intent(context, GamePlayerActivity::class.java)
                .putExtra(EXTRA_ID, game.id)
                .putExtra(EXTRA_URL, game.url)
                .putExtra(EXTRA_ORIENTATION, game.orientation)
    }
}
