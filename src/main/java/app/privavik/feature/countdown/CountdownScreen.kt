package app.privavik.feature.countdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.ui.ErrorView
import app.privavik.ui.theme.AppIcons

/**
 * The waiting room: counts down, then lets the user start the download.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountdownScreen(
    viewModel: CountdownViewModel,
    onBack: () -> Unit,
    onStarted: (Long) -> Unit,
) {
    val st by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Keyed on startedId, so onStarted runs once for each new id and not on every recomposition; a
    // null id does nothing.
    LaunchedEffect(st.startedId) {
        st.startedId?.let { id ->
            onStarted(id)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_countdown)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(AppIcons.arrowBack, stringResource(R.string.close)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // With no message, the generic prepare text shows. The same message is also passed to
            // ErrorView below.
            Text(st.message ?: stringResource(R.string.countdown_prepare), textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))

            when {
                st.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch is only reached when error is non-null. Retry calls fetch
                    // instead of start.
                    ErrorView(kind = st.error!!, message = st.message, onRetry = viewModel::fetch)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onBack) { Text("← " + stringResource(R.string.back)) }
                }
                else -> {
                    // total is raised to at least 1 so a zero total cannot divide by zero. For
                    // example, total 10 and remaining 4 gives a progress of 0.6.
                    LinearProgressIndicator(
                        progress = {
                            val total = st.total.coerceAtLeast(1)
                            (total - st.remaining).toFloat() / total
                        },
                        modifier = Modifier.fillMaxWidth(0.8f),
                    )
                    Spacer(Modifier.height(32.dp))
                    // Enabled only when ready, which means the timer is done and the link info has
                    // arrived.
                    Button(
                        onClick = { viewModel.start(context) },
                        enabled = st.ready,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) {
                        // While starting, a spinner replaces the icon and label.
                        if (st.starting) {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(AppIcons.download, null)
                            Spacer(Modifier.width(8.dp))
                            // The order matters: an unfinished timer is reported before a missing
                            // link.
                            val label = when {
                                !st.timerDone -> stringResource(R.string.please_wait)
                                st.info == null -> stringResource(R.string.getting_link)
                                else -> stringResource(R.string.start_download)
                            }
                            Text(label, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
