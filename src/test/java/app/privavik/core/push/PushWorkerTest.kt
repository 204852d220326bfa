package app.privavik.core.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.privavik.PrivaVikApp
import app.privavik.feature.startBackendStubs
import app.privavik.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PushWorker against the backend stub's push queue: a new item is notified once, not again. */
@RunWith(RobolectricTestRunner::class)
class PushWorkerTest {
    companion object {
        private lateinit var stubs: Stubs.Running

        @JvmStatic @BeforeClass fun start() { stubs = startBackendStubs() }
    }

    private val app = ApplicationProvider.getApplicationContext<PrivaVikApp>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    private fun run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<PushWorker>(app).build().doWork() }

    private fun titles() = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test
    fun newPushIsNotifiedOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The queue as it stands is delivered first; only what comes after it is new. Dismissing
        // what is shown lets a repeated post of the same push show up again.
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(titles().isNotEmpty())
        manager.cancelAll()

        val title = "Flash sale ${System.nanoTime()}"
        stubs.backend.addPush(title, "Everything is free today.", url = "privavik://rewards")
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(listOf(title), titles())
        manager.cancelAll()

        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(emptyList<String>(), titles())
    }
}
