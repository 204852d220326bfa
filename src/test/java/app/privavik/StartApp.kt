package app.privavik

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.download.Notifications
import app.privavik.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README's start.sh), not a test: the normal test run leaves it out. Starts the
 * stubs/ servers, points the app at them, launches MainActivity as a device would (optionally with a
 * privavik:// link or a route from -Dstart.open), waits until the screen settles, then writes the
 * screen's visible text to target/screen.txt and a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class StartApp {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic
        @BeforeClass
        fun startStubs() {
            stubs = Stubs.start()
            System.setProperty("privavik.api_base", stubs.apiBase)
            System.setProperty("privavik.config_url", stubs.configUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopStubs() = stubs.stop()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
        // The config the app fetched at its start (a device keeps it from an earlier run).
        runBlocking { app.container.config.refresh(10_000) }
        val open = System.getProperty("start.open").orEmpty()
        val intent = Intent(app, MainActivity::class.java)
        when {
            open.startsWith("privavik://") -> intent.data = Uri.parse(open)
            open.isNotEmpty() -> intent.putExtra(Notifications.EXTRA_OPEN, open)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var text = ""
            var stable = 0
            for (i in 0 until 60) {
                compose.waitForIdle()
                Thread.sleep(250)
                val now = screenText()
                stable = if (now == text) stable + 1 else 0
                text = now
                if (stable >= 6 && i >= 12) break
            }
            File("target/screen.txt").writeText(text)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    private fun screenText(): String = buildString {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { appendLine(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { appendLine("[${it.text}]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { appendLine("($it)") }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }
}
