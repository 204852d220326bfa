/*
 * Calls applyRetryCount with values below, above, on both ends of and inside the allowed range,
 * reading back container.settings.current() after each call. For example, 0 becomes 1 and 15
 * becomes 10, while 1, 10 and 5 are kept as given.
 */
package app.privavik.feature.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.privavik.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The retry-count row's rule: applyRetryCount forwards the slider's value and the store keeps it
 * within 1..10, the attempts DownloadRepository makes before a download fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApplyRetryCountTest {
    /**
     * A real AppContainer over the test application, so the settings store under test is the app's
     * own.
     */
    private val container = AppContainer(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun retryCountStaysWithinOneToTen() = runBlocking {
        applyRetryCount(container, 0)
        // 0 is below the range and is raised to the lower bound.
        assertEquals(1, container.settings.current().retryCount)

        applyRetryCount(container, 15)
        // 15 is above the range and is cut to the upper bound.
        assertEquals(10, container.settings.current().retryCount)

        applyRetryCount(container, 1)
        // The bounds themselves are kept, so the range is inclusive at both ends.
        assertEquals(1, container.settings.current().retryCount)

        applyRetryCount(container, 10)
        assertEquals(10, container.settings.current().retryCount)

        applyRetryCount(container, 5)
        assertEquals(5, container.settings.current().retryCount)
    }
}
