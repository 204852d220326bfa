/*
 * Renders one tab per download list (active, completed, failed), each badged with its list size,
 * keeping the selected tab in step with a shared pager whose scrolling runs in the caller's scope.
 */
package app.privavik.feature.downloads

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.database.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DownloadsTabs(
    active: List<DownloadEntity>, done: List<DownloadEntity>,
    failed: List<DownloadEntity>, pager: PagerState, scope: CoroutineScope,
) {
    // The pair order sets each tab's index, which must match the pager's page order: 0 is active,
    // 1 completed, 2 failed.
    listOf(R.string.tab_active to active.size, R.string.tab_completed to done.size, R.string.tab_failed to failed.size)
        .forEachIndexed { index, (label, count) ->
            Tab(selected = pager.currentPage == index,
                onClick = { scope.launch { pager.animateScrollToPage(index) } },
                text = {
                    BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                        Text(stringResource(label), modifier = Modifier.padding(end = 6.dp))
                    }
                })
        }
}
