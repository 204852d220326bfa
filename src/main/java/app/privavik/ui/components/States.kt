/*
 * Composables for a screen's non-content states: a centred message, an empty result, a failed load
 * with retry, the last row of a paged list and an offline banner. MessageState, EmptyState and
 * ErrorState all draw their icon, title and body through MessageLines, so these three look alike
 * and differ only in the layout around them and in any button below. ErrorState first turns an
 * ErrorKind into an icon and string resources, then lays them out. LoadMoreFooter shows one of
 * four contents, chosen from its flags in a fixed order. OfflineBanner draws nothing unless its
 * flag is set.
 */
package app.privavik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.core.util.ErrorKind

/** A centred message: icon, title and an optional body. */
@Composable
fun MessageState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first and fillMaxSize after it. With Arrangement.Center,
    // the message then sits in the middle of whatever space that modifier leaves.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        MessageLines(icon, title, body)
    }
}

/** The icon, title and optional body that the state views share. */
@Composable
private fun MessageLines(icon: ImageVector, title: String, body: String?) {
    // The content description is null, so the icon is decorative and the title text carries the
    // meaning.
    Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(56.dp))
    Spacer(Modifier.height(12.dp))
    Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    // Both a null body and a blank one, such as "  ", are skipped, so neither the second line nor
    // its 6 dp top gap appears.
    if (!body.isNullOrBlank()) {
        Text(
            body,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** An empty result: title, body and an optional action below them. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    action: (@Composable () -> Unit)? = null,
) {
    // This fills only the width and has no vertical arrangement. The result sits at the top of
    // wherever it is placed, such as inside a list, instead of centring on the screen.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MessageLines(Icons.Rounded.SearchOff, title, body)
        // The 16 dp gap is added only together with an action, so an EmptyState without one ends
        // right after its body.
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/**
 * A failed load: the title and body for [kind] and a retry button. Without a kind the generic
 * texts are shown.
 */
@Composable
fun ErrorState(
    kind: ErrorKind = ErrorKind.GENERIC,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These vals have no initial value. Kotlin's definite-assignment check therefore makes every
    // branch of the when below set all three, and a branch that misses one will not compile.
    val icon: ImageVector
    val title: String
    val body: String?
    when (kind) {
        ErrorKind.NETWORK -> {
            icon = Icons.Rounded.WifiOff
            title = stringResource(R.string.error_no_internet_title)
            body = stringResource(R.string.error_no_internet_body)
        }
        ErrorKind.PARSE -> {
            icon = Icons.Rounded.ErrorOutline
            title = stringResource(R.string.error_generic_title)
            body = stringResource(R.string.error_parse)
        }
        // A null body makes MessageLines show only the icon and title.
        ErrorKind.NOT_FOUND -> {
            icon = Icons.Rounded.SearchOff
            title = stringResource(R.string.not_found)
            body = null
        }
        else -> {
            // The else branch takes GENERIC and every other kind not matched above, using the
            // generic title and body.
            icon = Icons.Rounded.ErrorOutline
            title = stringResource(R.string.error_generic_title)
            body = stringResource(R.string.error_generic_body)
        }
    }
    Column(
        modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        MessageLines(icon, title, body)
        Spacer(Modifier.height(16.dp))
        // The retry button is shown for every kind, NOT_FOUND included, and simply calls onRetry.
        Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
    }
}

/** The quiet line under a list that has no more pages. */
@Composable
fun EndOfList() {
    Text(
        stringResource(R.string.end_of_list),
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * The last row of a paged list: a spinner while a page loads, a retry button after a failed page,
 * the end line once no page is left, and otherwise a button that loads the next page. Retry and
 * the button both call [onLoadMore].
 */
@Composable
fun LoadMoreFooter(
    loading: Boolean,
    error: Boolean,
    endReached: Boolean,
    onLoadMore: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // Branch order sets the priority. With loading and error both true, the spinner shows.
        // With error and endReached both true, the retry button shows, not the end line.
        when {
            loading -> CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
            error -> FilledTonalButton(onClick = onLoadMore) { Text(stringResource(R.string.retry)) }
            // Only when no flag is set does the footer offer the "show more" button, which calls
            // the same onLoadMore as retry.
            endReached -> EndOfList()
            else -> TextButton(onClick = onLoadMore) { Text(stringResource(R.string.show_more)) }
        }
    }
}

/** Shown over content that came from the cache because the network failed. */
@Composable
fun OfflineBanner(
    offline: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so the banner takes no space while online.
    if (!offline) return
    Surface(modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.CloudOff,
                null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.offline_cached),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}
