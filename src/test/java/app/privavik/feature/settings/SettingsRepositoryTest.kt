package app.privavik.feature.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.datastore.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The settings store under Robolectric: what a setter writes is what the flow and current() read
 * back. The content language is the one the site requests and the Accept-Language header rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val repo = SettingsRepository(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun contentLanguageRoundTrip() = runBlocking {
        repo.setContentLanguage("ru")
        assertEquals("ru", repo.current().contentLanguage)
        assertEquals("ru", repo.settings.first().contentLanguage)

        repo.setContentLanguage("en")
        assertEquals("en", repo.current().contentLanguage)
    }

    @Test
    fun highQualityImagesAndNotifNewReadBackUnderTheirFieldNames() = runBlocking {
        repo.setHighQualityImages(true)
        repo.setNotifNew(false)
        val s = repo.current()
        assertEquals(true, s.highQualityImages)
        assertEquals(false, s.notifNew)

        repo.setHighQualityImages(false)
        repo.setNotifNew(true)
        val back = repo.current()
        assertEquals(false, back.highQualityImages)
        assertEquals(true, back.notifNew)
    }
}
