package app.privavik.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.privavik.R

/** Label of the maintenance screen's button that checks the config again. */
@Composable
internal fun MaintenanceButtonText() {
    Text(stringResource(R.string.retry))
}
