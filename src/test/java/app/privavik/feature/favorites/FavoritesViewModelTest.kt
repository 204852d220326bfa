/*
 * Checks FavoritesViewModel against a FavoritesRepository backed by an in-memory Room database.
 * The test waits for the empty list, adds through the repository directly, and waits for the title
 * to appear in items. It then removes through the view model and waits for the list to be empty
 * again. Dispatchers.Main is replaced with Unconfined before any view model is built and restored
 * afterwards.
 */
package app.privavik.feature.favorites

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.privavik.core.database.AppDatabase
import app.privavik.core.model.AppItem
import app.privavik.data.FavoritesRepository
import app.privavik.feature.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Favourites: an app added (as the detail page's heart adds it) is listed, and removing it empties the list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesViewModelTest {
    /**
     * allowMainThreadQueries lets the DAO run on the test thread without a failure from Room.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val repo = FavoritesRepository(db.favorites())

    /**
     * Runs in the initializer, so Main is already swapped when the test builds the view model,
     * whose viewModelScope dispatches on Main.
     */
    init { Dispatchers.setMain(Dispatchers.Unconfined) }

    @After
    fun tearDown() {
        db.close()
        Dispatchers.resetMain()
    }

    @Test
    fun listsAnAddedAppAndRemovesIt() {
        val app = AppItem("http://127.0.0.1/en/101-turbo-drift-racing.html", "Turbo Drift Racing", "http://127.0.0.1/img/icon-101.png")
        val vm = FavoritesViewModel(repo)
        // Waiting for an empty list first ensures the initial null was replaced by the database's
        // first emission before the add.
        vm.items.await { it != null && it.isEmpty() }
        runBlocking { repo.add(app) }
        // The await predicate skips the empty state, so it returns the first non-empty list the
        // repository's add produced.
        assertEquals(listOf("Turbo Drift Racing"), vm.items.await { !it.isNullOrEmpty() }!!.map { it.title })
        vm.remove(app.url)
        vm.items.await { it != null && it.isEmpty() }
    }
}
