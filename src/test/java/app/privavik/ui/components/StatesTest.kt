package app.privavik.ui.components

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.privavik.R
import app.privavik.core.util.ErrorKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** ErrorState's retry and LoadMoreFooter's load-more and retry reach their callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class StatesTest {

    @get:Rule
    val compose = createComposeRule()

    private fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun errorStateRetryCallsOnRetry() {
        var retries = 0
        compose.setContent { ErrorState(ErrorKind.NETWORK, onRetry = { retries++ }) }

        compose.onNodeWithText(text(R.string.error_no_internet_title)).assertExists()
        compose.onNodeWithText(text(R.string.retry)).performClick()

        assertEquals(1, retries)
    }

    @Test
    fun errorStateWithoutKindShowsGenericTexts() {
        var retries = 0
        compose.setContent { ErrorState(onRetry = { retries++ }) }

        compose.onNodeWithText(text(R.string.error_generic_title)).assertExists()
        compose.onNodeWithText(text(R.string.retry)).performClick()

        assertEquals(1, retries)
    }

    @Test
    fun loadMoreFooterLoadMoreCallsOnLoadMore() {
        var loads = 0
        compose.setContent { LoadMoreFooter(loading = false, error = false, endReached = false, onLoadMore = { loads++ }) }

        compose.onNodeWithText(text(R.string.show_more)).performClick()

        assertEquals(1, loads)
    }

    @Test
    fun loadMoreFooterRetryCallsOnLoadMore() {
        var loads = 0
        compose.setContent { LoadMoreFooter(loading = false, error = true, endReached = false, onLoadMore = { loads++ }) }

        compose.onNodeWithText(text(R.string.retry)).performClick()

        assertEquals(1, loads)
    }

    @Test
    fun loadMoreFooterAtEndShowsEndLineAndNoButtons() {
        var loads = 0
        compose.setContent { LoadMoreFooter(loading = false, error = false, endReached = true, onLoadMore = { loads++ }) }

        compose.onNodeWithText(text(R.string.end_of_list)).assertExists()
        compose.onNodeWithText(text(R.string.retry)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.show_more)).assertDoesNotExist()
        assertEquals(0, loads)
    }
}
