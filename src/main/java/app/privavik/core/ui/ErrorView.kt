package app.privavik.core.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import app.privavik.core.util.ErrorKind
import app.privavik.ui.components.ErrorState

/** [ErrorState] for [kind], with [message] under it when there is one. */
@Composable
fun ErrorView(kind: ErrorKind, message: String?, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ErrorState(kind = kind, onRetry = onRetry)
        if (!message.isNullOrBlank()) {
            Text(message, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}
