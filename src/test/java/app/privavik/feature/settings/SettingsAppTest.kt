package app.privavik.feature.settings

import android.Manifest
import android.app.LocaleManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.os.LocaleListCompat
import app.privavik.MainActivity
import app.privavik.PrivaVikApp
import app.privavik.R
import app.privavik.core.datastore.ThemeMode
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import app.privavik.ui.theme.Brand
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Settings as the app joins it: MainActivity, Home's settings button, the rows and their dialogs.
 * Dark theme recolours the screen, Russian app language shows the Russian strings, clearing the
 * search history empties Search's recent list, About opens its info page and back returns to Settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAppTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    /** Notifications already allowed, so the start-up prompt for them stays away. */
    @get:Rule(order = 0) val notificationsAllowed = TestRule { base, _ ->
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        base
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as PrivaVikApp

    /** A first start greets with the backend's announcement; close it. */
    @Before
    fun closeAnnouncement() {
        waitForText(stubs.backend.data.announcements.first().title)
        compose.onNodeWithText(text(R.string.close)).performClick()
    }

    @After
    fun reset() {
        // The settings store and the app locales outlive the test.
        runBlocking { app.container.settings.setTheme(ThemeMode.LIGHT) }
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun darkThemeRecoloursTheScreen() {
        openSettings()
        assertEquals(Color(0xFFF7F7F9), background())
        pick(R.string.settings_theme, R.string.theme_dark)
        compose.waitUntil(10_000) { background() == Brand.Ink }
    }

    @Test
    fun russianAppLanguageShowsRussianText() {
        openSettings()
        pick(R.string.settings_app_language, R.string.lang_russian)
        // The row hands the locale to the platform (LocaleManager from API 33); the system then
        // applies it to the app and recreates the activity, which Robolectric leaves to the test.
        val locales = compose.activity.getSystemService(LocaleManager::class.java)!!.applicationLocales
        assertEquals("ru", locales.toLanguageTags())
        RuntimeEnvironment.setQualifiers("+" + locales.toLanguageTags())
        compose.activityRule.scenario.recreate()
        waitForText(russian(R.string.nav_settings))
        waitForText(russian(R.string.settings_theme))
    }

    @Test
    fun aboutOpensItsInfoPageAndBackReturns() {
        openSettings()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(R.string.app_name)))
        compose.onNodeWithText(text(R.string.app_name)).performClick()
        waitForText(text(R.string.about_tagline))
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        waitForText(text(R.string.nav_settings))
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.about_tagline)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun clearingSearchHistoryEmptiesSearchRecentList() {
        runBlocking { app.container.searchHistory.add("harbor") }
        openSearch()
        waitForText("harbor")
        back()
        openSettings()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(R.string.settings_clear_search)))
        compose.onNodeWithText(text(R.string.settings_clear_search)).performClick()
        waitForText(text(R.string.cleared))
        back()
        openSearch()
        assertTrue(compose.onAllNodesWithText("harbor").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText(text(R.string.recent_searches)).fetchSemanticsNodes().isEmpty())
    }

    /** Home's search pill opens Search, which lists the recent searches above the trending ones. */
    private fun openSearch() {
        compose.onNodeWithText(text(R.string.search_hint)).performClick()
        waitForText(text(R.string.trending))
    }

    /** System back, to Home (the bottom bar shows only on the tabs). */
    private fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText(text(R.string.nav_home))
    }

    /** Home's top bar ends with the settings button, an icon without a label. */
    private fun openSettings() {
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        compose.waitUntil(20_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        val settings = compose.onAllNodes(button).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < 200 }.maxBy { it.boundsInRoot.right }
        compose.onNode(SemanticsMatcher("settings button") { it.id == settings.id }).performClick()
        waitForText(text(R.string.settings_theme))
    }

    /** Opens a row's dialog and picks an option. */
    private fun pick(row: Int, option: Int) {
        compose.onNodeWithText(text(row)).performClick()
        waitForText(text(option))
        compose.onNodeWithText(text(option)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
    }

    /** The screen's colour at its right edge, beside the rows, drawn as StartApp draws the window. */
    private fun background(): Color {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return Color(bitmap.getPixel(view.width - 2, view.height / 2))
    }

    private fun text(id: Int) = compose.activity.getString(id)

    private fun russian(id: Int) = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag("ru")) },
    ).getString(id)

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
