/*
 * Renders the theme settings row, whose subtitle comes from themeLabel applied to the current
 * theme value and whose click only stores the "theme" key in dialogState.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.ui.theme.AppIcons

@Composable
internal fun LazyItemScope.ThemeItem(
    settingsState: State<AppSettings>,
    dialogState: MutableState<String?>,
) {
    // Assigning the MutableState makes every composable that reads it recompose.
    Item(
        icon = AppIcons.darkMode,
        title = stringResource(R.string.settings_theme),
        subtitle = themeLabel(settingsState.value.theme),
        onClick = { dialogState.value = "theme" },
    )
}
