package app.privavik

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import app.privavik.core.datastore.AppSettings
import app.privavik.core.download.Notifications
import app.privavik.ui.components.SplashOverlay
import app.privavik.ui.navigation.AppRoot
import app.privavik.ui.theme.PrivaVikTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The launcher activity: the theme from the settings, AppRoot and the splash over it. Notification
 * taps (the open_route and install extras) and privavik:// links become AppRoot's pending route.
 */
class MainActivity : AppCompatActivity() {
    private val pendingRoute = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as PrivaVikApp).container
        handle(intent)
        setContent {
            // Null until the settings are read; the splash stays up until then.
            val settings: AppSettings? by container.settings.settings.collectAsState(initial = null)
            PrivaVikTheme(
                mode = settings?.theme ?: AppSettings().theme,
                dynamicColor = settings?.dynamicColor ?: false,
            ) {
                AppRoot(pendingRoute.filterNotNull()) { pendingRoute.value = null }
                SplashOverlay(visible = settings == null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        intent ?: return
        intent.data?.toString()?.let { pendingRoute.value = it }
        intent.getStringExtra(Notifications.EXTRA_OPEN)?.let { pendingRoute.value = it }
        val installId = intent.getLongExtra(Notifications.EXTRA_INSTALL_ID, -1L)
        if (installId >= 0) {
            intent.removeExtra(Notifications.EXTRA_INSTALL_ID)
            lifecycleScope.launch { (application as PrivaVikApp).container.installer.install(installId) }
        }
    }
}
